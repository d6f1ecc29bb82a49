/*
 * Stands in for an HTTP proxy without forwarding anything. A daemon thread accepts one connection
 * at a time, reads the request line and headers, and decides from Proxy-Authorization whether to
 * grant. It then writes a fixed empty response and closes the socket. Tests point ProxySetter at
 * configuration(), count successes through granted, and end the loop with close().
 */
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an HTTP proxy on loopback that answers each request itself, one a connection. A
 * request with the wanted Basic credentials (or any, when none are wanted) gets 200; others, and
 * every CONNECT, get 407.
 */
public final class FakeProxy implements Closeable {

	/**
	 * Port 0 lets the system pick a free port, and binding to loopback keeps it unreachable from
	 * other hosts.
	 */
	private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	/** Proxy-Authorization value that is accepted, null when none is needed */
	private final String authorization;

	/** Number of requests answered with 200 */
	public final AtomicInteger granted = new AtomicInteger();

	/**
	 * Starts the proxy.
	 *
	 * @param user
	 *            user it wants, null for none
	 * @param password
	 *            password it wants
	 */
	public FakeProxy(String user, String password) throws IOException {
		// The accepted header is precomputed as Basic plus the Base64 of user:password in
		// ISO-8859-1. For example, user "a" and password "b" give "Basic YTpi".
		authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
		// Daemon, so a proxy left open never keeps the JVM alive.
		Thread thread = new Thread(this::serve, "fake-proxy");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return host and port of this proxy
	 */
	public ProxyConfiguration configuration() {
		return new ProxyConfiguration("127.0.0.1", serverSocket.getLocalPort());
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			// accept blocks until a client connects. close() makes it throw, the catch swallows
			// that, and the isClosed check then ends the loop.
			try (Socket socket = serverSocket.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = reader.readLine();
				boolean authorized = authorization == null;
				// Reads headers up to the empty line that ends them, so any request body is
				// ignored. One matching header anywhere is enough, and |= keeps authorized set
				// once it is true.
				for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
					// The header name is compared case-insensitively, but the value must end with
					// a space followed by the exact expected text.
					authorized |= line.toLowerCase().startsWith("proxy-authorization:") && line.endsWith(" " + authorization);
				}
				String response;
				// CONNECT is refused even with the right credentials, so an https tunnel through
				// this proxy never opens.
				if (authorized && requestLine != null && !requestLine.startsWith("CONNECT")) {
					granted.incrementAndGet();
					response = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
				} else {
					response = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
							+ "Content-Length: 0\r\nConnection: close\r\n\r\n";
				}
				// Connection: close, together with try-with-resources closing the socket, means
				// each request needs a fresh connection.
				socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
