package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Test helper: a local HTTP server, a closed port, and the reset of the JVM-wide network state
 * that the tests change. Servers bind to loopback only.
 */
public final class TestNetwork {

	/** The JDK's own selector, taken before the first test changes it */
	private static final ProxySelector ORIGINAL_SELECTOR = ProxySelector.getDefault();

	private TestNetwork() {
	}

	/**
	 * Resets the default selector, authenticator, proxy properties, credentials and stored proxy.
	 */
	public static void reset() {
		ProxySetter.INSTANCE.setProxyConfiguration(null);
		ProxySetter.INSTANCE.setAuthenticationData(null, null);
		ProxySelector.setDefault(ORIGINAL_SELECTOR);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("java.net.useSystemProxies");
		ProxyManager.INSTANCE.storeProxyConfiguration((ProxyConfiguration) null, false, null);
		ProxyManager.INSTANCE.setUsername(null);
		ProxyManager.INSTANCE.setPassword(null);
	}

	/**
	 * @return a started HTTP server on loopback that answers every request with 200
	 */
	public static HttpServer startServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * @return the URL of the server's root
	 */
	public static URL url(HttpServer server) throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * @return a URL on loopback whose port nothing listens on
	 */
	public static URL closedPortUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}
}
