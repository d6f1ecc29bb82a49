/*
 * Checks both halves of the connection path against loopback fakes. ProxySetter must route plain
 * URL connections through the configured proxy and answer its 407 with the credentials it was
 * given. ProxyManager.testConnection must report success, failure and a proxy login demand as
 * distinct outcomes. TestNetwork resets the JVM-wide proxy state after each test, since every test
 * here changes it.
 */
package com.quaterio.network.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Process-wide proxy and credentials through {@link ProxySetter#INSTANCE}, and the connection
 * test of {@link ProxyManager#INSTANCE}.
 */
@ExtendWith(TestNetwork.class)
class ConnectionTest {

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@Test
	void proxySetterSendsHttpThroughTheProxyWithTheGivenCredentials() throws Exception {
		// A .invalid host never resolves, so a response can only come from the fake proxy
		// answering on the host's behalf.
		URL target = new URL("http://target.invalid/");
		try (FakeProxy proxy = new FakeProxy("user", "secret")) {
			ProxySetter.INSTANCE.setProxyConfiguration(proxy.configuration());
			// No credentials are set yet, so the proxy refuses. The second connection differs only
			// by setAuthenticationData, which shows it is the credentials that turn the 407 into a
			// 200.
			assertEquals(407, ((HttpURLConnection) target.openConnection()).getResponseCode());

			ProxySetter.INSTANCE.setAuthenticationData("user", "secret".toCharArray());
			assertEquals(200, ((HttpURLConnection) target.openConnection()).getResponseCode());
		}
	}

	@Test
	void connectionTestSucceedsDirectAndThroughTheProxy() throws Exception {
		HttpServer server = TestNetwork.startServer();
		try (FakeProxy proxy = new FakeProxy(null, null)) {
			// A null configuration means direct connections, which reach the loopback server
			// itself.
			ProxySetter.INSTANCE.setProxyConfiguration(null);
			assertTrue(ProxyManager.INSTANCE.testConnection(TestNetwork.url(server), monitor));

			ProxySetter.INSTANCE.setProxyConfiguration(proxy.configuration());
			assertTrue(ProxyManager.INSTANCE.testConnection(new URL("http://target.invalid/"), monitor));
			// Exactly one request was granted by the proxy, so the check against the unresolvable
			// host went through it rather than directly.
			assertEquals(1, proxy.granted.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void connectionTestFailsOnAClosedPort() throws Exception {
		assertFalse(ProxyManager.INSTANCE.testConnection(TestNetwork.closedPortUrl(), monitor));
	}

	@Test
	void connectionTestReportsA407FromTheProxy() throws Exception {
		try (FakeProxy proxy = new FakeProxy("user", "secret")) {
			ProxySetter.INSTANCE.setProxyConfiguration(proxy.configuration());
			// For https the JDK first asks the proxy for a CONNECT tunnel, which FakeProxy always
			// answers with 407 whatever the login.
			assertThrows(ProxyAuthenticationRequiredException.class,
					() -> ProxyManager.INSTANCE.testConnection(new URL("https://target.invalid/"), monitor));
			// Plain http gets the 407 as its response code, not as an exception
			assertThrows(ProxyAuthenticationRequiredException.class,
					() -> ProxyManager.INSTANCE.testConnection(new URL("http://target.invalid/"), monitor));
		}
	}
}
