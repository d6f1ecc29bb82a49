/*
 * Exercises how ProxyManager picks a proxy from three sources: a stored configuration, the JDK
 * default selector fed by the http.proxy system properties, and what ProxySetter currently holds.
 * Mode constants are bit flags that combine with |. When stored and auto are both asked for, a
 * stored proxy wins and auto is only the fallback. Tests leave stored data and properties behind,
 * and TestNetwork clears them after each test.
 */
package com.quaterio.network.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.net.URI;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Detection, storage and the current proxy, through {@link ProxyManager#INSTANCE}.
 */
@ExtendWith(TestNetwork.class)
class ProxyManagerTest {

	/**
	 * Never resolves, so no test depends on the network; detection only uses the URI to choose a
	 * proxy.
	 */
	private static final URI TARGET = URI.create("http://target.invalid/");

	private final ProxyManager manager = ProxyManager.INSTANCE;

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@Test
	void storedProxyComesBackWithModeOneUntilCleared() {
		manager.storeProxyConfiguration(new ProxyConfiguration("stored.invalid", 3128), false, monitor);

		ProxyConfiguration stored = manager.detectProxy(ProxyMode.STORED_PROXY, TARGET, monitor);
		// A configuration's toString reads as Proxy=host:port, and these assertions rely on that
		// form.
		assertEquals("Proxy=stored.invalid:3128", stored.toString());
		// The result records which mode produced it.
		assertEquals(ProxyMode.STORED_PROXY, stored.mode);

		manager.storeProxyConfiguration((ProxyConfiguration) null, false, monitor);
		assertNull(manager.detectProxy(ProxyMode.STORED_PROXY, TARGET, monitor));
	}

	@Test
	void autoProxyComesFromTheDefaultSelectorWithModeTwo() {
		// The JDK's default ProxySelector reads these properties, so they stand in for a platform
		// proxy.
		System.setProperty("http.proxyHost", "auto.invalid");
		System.setProperty("http.proxyPort", "3129");

		ProxyConfiguration auto = manager.detectProxy(ProxyMode.AUTO_PROXY, TARGET, monitor);
		assertEquals("Proxy=auto.invalid:3129", auto.toString());
		assertEquals(ProxyMode.AUTO_PROXY, auto.mode);
		// Auto detection also switches on java.net.useSystemProxies, which stays set after the
		// call until TestNetwork clears it.
		assertEquals("true", System.getProperty("java.net.useSystemProxies"));
	}

	@Test
	void storedProxyWinsOverAutoAndNothingStoredFallsBackToIt() {
		System.setProperty("http.proxyHost", "auto.invalid");
		System.setProperty("http.proxyPort", "3129");
		// One call with combined flags tries several sources.
		int modes = ProxyMode.STORED_PROXY | ProxyMode.AUTO_PROXY;

		manager.storeProxyConfiguration(new ProxyConfiguration("stored.invalid", 3128), false, monitor);
		assertEquals(ProxyMode.STORED_PROXY, manager.detectProxy(modes, TARGET, monitor).mode);

		manager.storeProxyConfiguration((ProxyConfiguration) null, false, monitor);
		// With nothing stored, the same combined call falls through to the property-based proxy.
		assertEquals("Proxy=auto.invalid:3129", manager.detectProxy(modes, TARGET, monitor).toString());
	}

	@Test
	void currentProxyIsTheFirstHttpProxyOfTheDefaultSelector() {
		ProxySetter.INSTANCE.setProxyConfiguration(new ProxyConfiguration("current.invalid", 8080));
		// The default selector now returns ProxySetter's configuration for TARGET, so
		// getProxyConfiguration reads it back; with nothing held it returns null.
		assertEquals("Proxy=current.invalid:8080", manager.getProxyConfiguration(TARGET, monitor).toString());

		ProxySetter.INSTANCE.setProxyConfiguration(null);
		assertNull(manager.getProxyConfiguration(TARGET, monitor));
	}

	@Test
	void storeByUriSavesWhatProxySetterHolds() {
		ProxySetter.INSTANCE.setProxyConfiguration(new ProxyConfiguration("held.invalid", 8081));
		// The URI overload takes no configuration; it stores whatever ProxySetter holds, and when
		// that is null it clears the stored one.
		manager.storeProxyConfiguration(TARGET, monitor);
		assertEquals("Proxy=held.invalid:8081", manager.detectProxy(ProxyMode.STORED_PROXY, TARGET, monitor).toString());

		ProxySetter.INSTANCE.setProxyConfiguration(null);
		manager.storeProxyConfiguration(TARGET, monitor);
		assertNull(manager.detectProxy(ProxyMode.STORED_PROXY, TARGET, monitor));
	}
}
