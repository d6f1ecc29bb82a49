package com.quaterio.network.proxy;

/**
 * Thrown by testConnection when a connection failure's message contains the status code 407.
 */
public class ProxyAuthenticationRequiredException extends Exception {
}
