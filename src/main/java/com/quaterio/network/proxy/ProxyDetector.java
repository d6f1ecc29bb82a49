package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Proxy detector interface.
 *
 */
public interface ProxyDetector {

	/**
	 * Perform proxy discovery asynchronously.
	 *
	 * Listeners will be notified.
	 *
	 * @param uri URI
	 */
	void detectProxyAsync(URI uri, IProgressMonitor monitor);

	/**
	 * Perform proxy discovery.
	 *
	 * @param uri
	 *            URI to look for
	 * @param progressMonitor
	 *
	 * @return {@link ProxyConfiguration}
	 */
	ProxyConfiguration detectProxy(URI uri, IProgressMonitor progressMonitor);

	/**
	 * Add a listener that will be notified upon proxy discovery.
	 *
	 * @param listener
	 */
	void addProxyConfigurationChangedListener(ProxyConfigurationChangedListener listener);

	/**
	 * Removes a listener.
	 *
	 * @param listener
	 * @return True if removal was successful.
	 */
	boolean removeProxyConfigurationChangedListener(ProxyConfigurationChangedListener listener);
}
