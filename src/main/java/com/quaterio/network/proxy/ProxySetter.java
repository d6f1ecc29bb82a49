/*
 * Installs a JVM-wide ProxySelector and Authenticator from a ProxyConfiguration and a
 * username/password pair, and keeps the last configuration in memory. ProxyManagerImpl reads the
 * singleton INSTANCE when it stores the current settings, so setProxyConfiguration must run before
 * that store or the store persists null.
 */
package com.quaterio.network.proxy;

import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ProxySetter {

	private static final Logger LOGGER = Logger.getLogger(ProxySetter.class.getName());

	public static final ProxySetter INSTANCE = new ProxySetter();

	/**
	 * Last value passed to setProxyConfiguration; null until the first call or after a reset.
	 */
	private ProxyConfiguration proxyConfiguration = null;

	/**
	 * Set custom HTTP proxy.
	 *
	 * @param proxyConfiguration
	 */
	public void setProxyConfiguration(final ProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
		if (proxyConfiguration == null) {
			// Reset
			LOGGER.fine("Reset proxy configuration");
			ProxySelector.setDefault(getDirectProxySelector());
		} else {
			LOGGER.fine(new StringBuilder("Setting proxy to: ").append(proxyConfiguration.host).append(":").append(proxyConfiguration.port)
					.toString());
			// The selector captures the parameter, not the field, so it keeps answering with this
			// host and port until setProxyConfiguration is called again.
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {

					if (uri.toString().startsWith("http") || uri.toString().startsWith("https")) {
						if (proxyConfiguration != null && !proxyConfiguration.host.isEmpty()) {
							Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfiguration.host, proxyConfiguration.port));
							return Collections.singletonList(proxy);
						}
					} else {
						return Collections.singletonList(Proxy.NO_PROXY);
					}
					return Collections.emptyList();
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
					// Failed
				}
			});
		}
	}

	/**
	 * Set default authenticator to return username and password.
	 *
	 * @param username
	 * @param password
	 */
	public void setAuthenticationData(final String username, final char[] password) {
		if (username != null && password != null) {
			Authenticator.setDefault(new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Credentials are given only for proxy challenges; server challenges fall
					// through to the base class.
					if (getRequestorType() == RequestorType.PROXY) {
						return new PasswordAuthentication(username, password);
					}
					return super.getPasswordAuthentication();
				}
			});
		} else {
			// If either value is missing, any default authenticator is removed for the whole JVM.
			Authenticator.setDefault(null);
		}
	}

	/**
	 * Get prevously configured proxy configuration.
	 *
	 * Use this method as tiny session cache instead of storing calls in the calling context.
	 *
	 * @return {@link ProxyConfiguration}
	 */
	public ProxyConfiguration getProxyConfiguration() {
		return proxyConfiguration;
	}

	private ProxySelector getDefaultProxySelector() {
		Class<?> c;
		ProxySelector theProxySelector = null;
		try {
			// Any failure to load or instantiate the class, including its absence, yields null.
			c = Class.forName("sun.net.spi.DefaultProxySelector");
			if (c != null && ProxySelector.class.isAssignableFrom(c)) {
				theProxySelector = (ProxySelector) c.newInstance();
			}
		} catch (Exception e) {
			theProxySelector = null;
		}
		return theProxySelector;
	}

	private ProxySelector getDirectProxySelector() {
		return NoProxySelector.getInstance();
	}
}
