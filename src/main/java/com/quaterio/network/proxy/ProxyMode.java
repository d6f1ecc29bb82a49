/*
 * Bit flags that select proxy lookup modes; combine them with OR, e.g. 1|2 = 3.
 */
package com.quaterio.network.proxy;

public interface ProxyMode {

	int STORED_PROXY = 1;
	int AUTO_PROXY = 2;
	int PAC_PROXY = 4;
	int WPAD_PROXY = 8;
}
