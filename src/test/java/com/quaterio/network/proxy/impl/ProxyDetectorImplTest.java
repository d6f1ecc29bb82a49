/*
 * Runs ProxyDetectorImpl directly, with the Java proxy properties as the only proxy source. Each
 * detection reports its outcome to every registered listener once, a null outcome included. The
 * async variant reports from another thread, so its test waits on a latch. The last test goes
 * through ProxyManager's WPAD mode to show that mode uses this same search.
 */
package com.quaterio.network.proxy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyMode;
import com.quaterio.network.proxy.TestNetwork;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The platform search through proxy-vole, whose first strategy reads the Java proxy properties.
 */
@ExtendWith(TestNetwork.class)
class ProxyDetectorImplTest {

	private static final URI TARGET = URI.create("http://target.invalid/");

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh detector and
	 * no listeners carry over.
	 */
	private final ProxyDetectorImpl detector = new ProxyDetectorImpl();

	private final List<ProxyConfiguration> notified = new ArrayList<>();

	@BeforeEach
	void setUp() {
		// Records every notification in order, so tests can check both the values and their count.
		detector.addProxyConfigurationChangedListener(notified::add);
	}

	private static void setJavaProxy() {
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "3129");
	}

	@Test
	void detectProxyGivesThePlainHostAndPortAndNotifies() {
		setJavaProxy();

		ProxyConfiguration found = detector.detectProxy(TARGET, new NullProgressMonitor());
		assertEquals("proxy.local", found.host);
		assertEquals(3129, found.port);
		// The listener received the very result that was returned, and only once.
		assertEquals(List.of(found), notified);
	}

	@Test
	void nothingFoundGivesNullAndNotifiesNull() {
		assertNull(detector.detectProxy(TARGET, new NullProgressMonitor()));
		assertEquals(1, notified.size());
		// Finding nothing still notifies, and it passes null.
		assertNull(notified.get(0));
	}

	@Test
	void detectProxyAsyncReachesTheListener() throws InterruptedException {
		setJavaProxy();
		CountDownLatch reached = new CountDownLatch(1);
		// Counted down from whatever thread the async search finishes on; the ten-second wait
		// bounds a detection that never reports.
		detector.addProxyConfigurationChangedListener(configuration -> reached.countDown());

		detector.detectProxyAsync(TARGET, new NullProgressMonitor());
		assertTrue(reached.await(10, TimeUnit.SECONDS));
	}

	@Test
	void managerWpadModeGivesTheSearchedProxy() {
		setJavaProxy();

		ProxyConfiguration found = ProxyManager.INSTANCE.detectProxy(ProxyMode.WPAD_PROXY, TARGET, new NullProgressMonitor());
		assertEquals("Proxy=proxy.local:3129", found.toString());
	}
}
