/*
 * Serves as a JUnit 5 extension and holds helpers shared by the test classes. beforeAll creates
 * the default display and starts from a clean state. afterEach disposes every shell a test left
 * open and restores all JVM-wide proxy state. ProxySetter, ProxyManager, ProxySelector and the
 * system properties are process globals, so without this reset they would leak from one test into
 * the next. The static helpers provide a loopback HTTP server and a URL that refuses connections.
 */
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test helper: a local HTTP server, a closed port, and, as an extension of the test classes, the
 * default display before their tests and the reset of the JVM-wide network state and of the open
 * shells after each. Servers bind to loopback only.
 */
public final class TestNetwork implements BeforeAllCallback, AfterEachCallback {

	/** The JDK's own selector, taken before the first test changes it */
	private static final ProxySelector ORIGINAL_SELECTOR = ProxySelector.getDefault();

	@Override
	public void beforeAll(ExtensionContext context) {
		// Progress goes to the default display, which is created here, on the test thread.
		Display.getDefault();
		reset();
	}

	@Override
	public void afterEach(ExtensionContext context) {
		// Closes dialogs a test left open so they cannot hold events or widgets into the next
		// test.
		for (Shell shell : Display.getDefault().getShells()) {
			shell.dispose();
		}
		reset();
	}

	/**
	 * Resets the default selector, authenticator, proxy properties, credentials and stored proxy.
	 */
	private static void reset() {
		// Clears both halves of ProxySetter: the proxy and the login.
		ProxySetter.INSTANCE.setProxyConfiguration(null);
		ProxySetter.INSTANCE.setAuthenticationData(null, null);
		ProxySelector.setDefault(ORIGINAL_SELECTOR);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("java.net.useSystemProxies");
		// The stored proxy and the saved username and password are cleared, so STORED_PROXY finds
		// nothing in the next test; no monitor is passed.
		ProxyManager.INSTANCE.storeProxyConfiguration((ProxyConfiguration) null, false, null);
		ProxyManager.INSTANCE.setUsername(null);
		ProxyManager.INSTANCE.setPassword(null);
	}

	/**
	 * @return a started HTTP server on loopback that answers every request with 200
	 */
	public static HttpServer startServer() throws IOException {
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 200 with no body.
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
		// The socket is bound only to learn a free port and is closed on return, leaving a URL
		// whose port has no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}
}
