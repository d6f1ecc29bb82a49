package com.quaterio.network.proxy;

/**
 * Thrown by testConnection when the proxy answers 407, as the response code or in a connection
 * failure's message.
 */
public class ProxyAuthenticationRequiredException extends Exception {
}
