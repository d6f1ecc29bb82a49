package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.impl.ProxyManagerImpl;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Proxy detection, storage and connection testing. The modes argument is a bitwise OR of ProxyMode
 * flags, and the implementation tries them in a fixed order: stored first, then auto, then
 * WPAD/PAC. The first non-null result wins, so setting more flags only adds fallbacks.
 */
public interface ProxyManager {

	/**
	 * Shared instance created when this interface is initialized. Every caller using INSTANCE
	 * shares the same detector, storage, timeout and credentials.
	 */
	public static final ProxyManager INSTANCE = new ProxyManagerImpl();

	/**
	 * Detect the proxy with various methods
	 *
	 * @param modes {@link ProxyMode}
	 * @param uri
	 * @param notify Show progress.
	 * @param progressMonitor
	 * @return {@link ProxyConfiguration}
	 */
	ProxyConfiguration detectProxy(int modes, URI uri, boolean notify, IProgressMonitor progressMonitor);

	/**
	 * Detect the proxy with various methods
	 *
	 * @param modes {@link ProxyMode}
	 * @param uri
	 * @param progressMonitor
	 * @return {@link ProxyConfiguration}
	 */
	ProxyConfiguration detectProxy(int modes, URI uri, IProgressMonitor progressMonitor);

	/**
	 * Retrieve the http proxy host and port via the default ProxySelector.
	 *
	 * @param uri
	 * @param notify
	 *            Show progress.
	 * @param progressMonitor
	 *
	 * @return {@link ProxyConfiguration}, or <tt>null</tt> if there is none
	 */
	ProxyConfiguration getProxyConfiguration(URI uri, boolean notify, IProgressMonitor progressMonitor);

	/**
	 * Retrieve the http proxy host and port via the default ProxySelector.
	 *
	 * @param uri
	 * @param progressMonitor
	 *
	 * @return {@link ProxyConfiguration}, or <tt>null</tt> if there is none
	 */
	ProxyConfiguration getProxyConfiguration(URI uri, IProgressMonitor progressMonitor);

	/**
	 * Store the proxy configuration currently set in {@link ProxySetter}.
	 *
	 * @param uri
	 * @param notify
	 *            Show progress.
	 * @param progressMonitor
	 */
	void storeProxyConfiguration(URI uri, boolean notify, IProgressMonitor progressMonitor);

	/**
	 * Store the proxy configuration currently set in {@link ProxySetter}.
	 *
	 * @param uri
	 * @param progressMonitor
	 */
	void storeProxyConfiguration(URI uri, IProgressMonitor progressMonitor);

	/**
	 * Store the proxy configuration.
	 *
	 * @param proxyConfiguration
	 * @param notify
	 *            Show progress.
	 * @param progressMonitor
	 */
	void storeProxyConfiguration(ProxyConfiguration proxyConfiguration, boolean notify, IProgressMonitor progressMonitor);

	/**
	 * Test a connection to ensure the current network configuration is
	 * valid.
	 *
	 * @param url
	 * @param progressMonitor
	 * @return
	 * @throws MalformedURLException
	 * @throws ProxyAuthenticationRequiredException
	 */
	boolean testConnection(URL url, IProgressMonitor progressMonitor) throws MalformedURLException, ProxyAuthenticationRequiredException;

	/**
	 * Set username to authenticate to proxy.
	 *
	 * @param username
	 */
	void setUsername(String username);

	/**
	 * Get username to authenticate to proxy
	 */
	String getUsername();

	/**
	 * Set password to authenticate to proxy.
	 *
	 * @param password
	 */
	void setPassword(String password);

	/**
	 * Get password to authenticate to proxy
	 */
	String getPassword();
}
