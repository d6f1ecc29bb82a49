package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Persists host and port in the user Preferences node "com.quaterio.network.proxy". mode is not
 * stored, so a loaded configuration always starts with mode 0.
 */
public class ProxyStorage {

	private static final String STORAGE_ID = "com.quaterio.network.proxy";
	private final static String HOST_ID = "host";
	private final static String PORT_ID = "port";

	/**
	 * Store proxy configuration.
	 *
	 * @param proxyConfiguration
	 */
	public void storeProxyConfiguration(ProxyConfiguration proxyConfiguration) {

		Preferences prefs = getPreferences();

		if (proxyConfiguration != null) {
			// Preferences.put rejects a null value, so a configuration with a null host throws
			// here.
			prefs.put(HOST_ID, proxyConfiguration.host);
			prefs.putInt(PORT_ID, proxyConfiguration.port);
		} else {
			try {
				// A null configuration removes every key in the node, which makes later reads
				// return null.
				prefs.clear();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
		try {
			// Flushed in both branches so the change reaches the backing store right away.
			// Failures are printed, not thrown.
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get stored proxy configuration or <code>null</code> if none is stored.
	 *
	 * @return {@link ProxyConfiguration}
	 */
	public ProxyConfiguration getProxyConfiguration() {

		Preferences prefs = getPreferences();

		String host = prefs.get(HOST_ID, null);
		int port = prefs.getInt(PORT_ID, -1);

		// A missing port reads as -1. A stored host without a positive port therefore counts as
		// nothing stored.
		if (host != null && port > 0) {
			return new ProxyConfiguration(host, port);
		}
		return null;
	}

	/**
	 * Get node.
	 *
	 * @return
	 */
	protected Preferences getPreferences() {
		return Preferences.userRoot().node(STORAGE_ID);
	}
}
