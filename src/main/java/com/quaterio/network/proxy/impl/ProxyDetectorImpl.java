/*
 * Detects a proxy with proxy-vole's default ProxySearch, installs the resulting selector as the
 * JVM default, and turns the first HTTP proxy it returns for a URI into a ProxyConfiguration.
 * While detectProxy runs, this object is the proxy-vole log backend, so each library log message
 * is written to java.util.logging and can also advance the progress monitor by one tick.
 * detectProxyAsync runs the same detection on a new thread and delivers the result only through
 * listeners.
 */
package com.quaterio.network.proxy.impl;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.Logger;
import com.github.markusbernhardt.proxy.util.Logger.LogBackEnd;
import com.github.markusbernhardt.proxy.util.Logger.LogLevel;
import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyDetector;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An implementation of the ProxyDetector using ProxySearch from proxy-vole.
 *
 * It only returns the first proxy discovered.
 *
 */
public class ProxyDetectorImpl extends AbstractProxyDetector implements LogBackEnd, ProxyDetector {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ProxyConfiguration.class.getName());

	/**
	 * Monitor of the detectProxy call in progress, read by log(); it is set at the start of that
	 * call and cleared at its end.
	 */
	private IProgressMonitor progressMonitor;

	/* (non-Javadoc)
	 * @see com.github.markusbernhardt.proxy.util.Logger.LogBackEnd#isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel)
	 */
	@Override
	public boolean isLogginEnabled(LogLevel logLevel) {
		// Every level is enabled; filtering is left to the java.util.logging level of LOGGER.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.github.markusbernhardt.proxy.util.Logger.LogBackEnd#log(java.lang.Class, com.github.markusbernhardt.proxy.util.Logger.LogLevel, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void log(Class<?> clazz, LogLevel loglevel, String msg, Object... params) {

		// Map Loglevel
		Level julLevel;
		switch (loglevel) {
		case ERROR:
			julLevel = Level.SEVERE;
			break;
		case WARNING:
			julLevel = Level.WARNING;
			break;
		case INFO:
			julLevel = Level.INFO;
			break;
		case TRACE:
			julLevel = Level.FINE;
			break;
		case DEBUG:
		default:
			julLevel = Level.FINER;
			break;
		}

		// Log
		LOGGER.log(julLevel, msg, params);

		// Outside a detectProxy call the field is null, so messages are only logged.
		if (progressMonitor != null && !progressMonitor.isCanceled()) {
			showProgressUpdate(progressMonitor, 1, msg);
		}
	}

	@Override
	public void detectProxyAsync(final URI uri, final IProgressMonitor monitor) {
		// A new single-thread executor is created for each call; the task shuts it down after
		// detection, so its thread can end once idle.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				detectProxy(uri, monitor);
				executor.shutdown();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.quaterio.network.proxy.ProxyDetector#detectProxy(java.net.URI, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public ProxyConfiguration detectProxy(final URI uri, final IProgressMonitor monitor) {
		
		this.progressMonitor = monitor;

		// Set common data
		final int steps = 10;

		// The task is sized at 10 ticks; one is used here and each library log line uses another.
		initProgress(monitor, steps, Messages.get().ProxyDetector_Start);
		showProgressUpdate(monitor, 1, Messages.get().ProxyDetector_Start);

		ProxyConfiguration proxyConfiguration = null;

		// Init logging
		Logger.setBackend(this);

		// Search proxies
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

		try {
			// Installed even when null, which unsets the JVM-wide default that ProxyManagerImpl
			// later reads.
			ProxySelector myProxySelector = proxySearch.getProxySelector();

			// Set as default
			ProxySelector.setDefault(myProxySelector);

			if (myProxySelector != null) {
				List<Proxy> proxies = myProxySelector.select(uri);
				proxyConfiguration = createProxyConfiguration(proxies);
			}
		} catch (IllegalArgumentException e) {
			// select throws IllegalArgumentException for a null URI; the result then stays null.
			e.printStackTrace();
		}

		// Listeners are told even when nothing was found, and then receive null.
		notifyListeners(proxyConfiguration);

		finishProgress(monitor);

		progressMonitor = null;
		return proxyConfiguration;
	}

	protected ProxyConfiguration createProxyConfiguration(List<Proxy> proxies) {

		ProxyConfiguration proxyConfiguration = null;

		if (proxies != null && !proxies.isEmpty()) {
			Proxy proxy = proxies.get(0);

			// Only the first entry counts: if it is DIRECT or SOCKS the result is null, even when
			// a later entry is an HTTP proxy.
			if (proxy.type() == Proxy.Type.HTTP) {
				if (proxy.address() instanceof InetSocketAddress) {
					// Host and port come from the address itself, as given and unresolved. For
					// example, "proxy:8080" gives host "proxy" and port 8080.
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					proxyConfiguration = new ProxyConfiguration(address.getHostString(), address.getPort());
				}
			}
		}

		return proxyConfiguration;
	}

}
