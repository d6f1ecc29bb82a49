/*
 * Coordinates proxy lookup, persistence and a connection test behind ProxyManager. detectProxy
 * tries stored preferences, then the JVM's default ProxySelector with system proxies enabled, then
 * ProxyDetectorImpl's search, and returns the first non-null result. The store methods write to
 * ProxyStorage, while the test and lookup read the JVM-wide ProxySelector that ProxySetter or
 * ProxyDetectorImpl install, so whichever of those ran last decides what they see. Progress is
 * reported on the SWT default Display via asyncExec.
 */
package com.quaterio.network.proxy.impl;

import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyDetector;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyMode;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.ProxyStorage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Display;

public class ProxyManagerImpl implements ProxyManager {

	private static final Logger LOGGER = Logger.getLogger(ProxyManagerImpl.class.getName());
	/**
	 * Public and replaceable; used only for the WPAD/PAC step of detectProxy.
	 */
	public ProxyDetector proxyDetector = new ProxyDetectorImpl();
	private ProxyStorage proxyStorage = new ProxyStorage();
	/**
	 * Read timeout in milliseconds for testConnection; 5000 is five seconds.
	 */
	private int timeout = 5000;
	/**
	 * Username and password are only held here; none of this class's methods pass them to
	 * ProxySetter.
	 */
	private String username;
	private String password;

	/**
	 * Modes are checked in a fixed order (stored, then auto, then search), and the first hit
	 * returns. For example, modes = 3 (STORED|AUTO) with no stored host uses the system default
	 * selector, and modes = 12 (PAC|WPAD) goes straight to the search. The notify flag reaches
	 * only the auto step.
	 */
	@Override
	public ProxyConfiguration detectProxy(int modes, URI uri, boolean notify, IProgressMonitor progressMonitor) {

		// Look for stored proxy configuration
		if ((modes & ProxyMode.STORED_PROXY) == ProxyMode.STORED_PROXY) {
			LOGGER.fine("Looking for stored proxy settings");

			// A stored entry counts only with a non-null host and a port above zero.
			ProxyConfiguration proxyConfiguration = proxyStorage.getProxyConfiguration();
			if (proxyConfiguration != null) {
				LOGGER.finer(new StringBuilder("Stored proxy configurations found: ").append(proxyConfiguration).toString());
				proxyConfiguration.setMode(ProxyMode.STORED_PROXY);
				return proxyConfiguration;
			}
		}

		if ((modes & ProxyMode.AUTO_PROXY) == ProxyMode.AUTO_PROXY) {
			LOGGER.fine("Looking for auto proxy settings");
			// Sets java.net.useSystemProxies for the whole JVM and leaves it set after this call.
			setSystemProxyDetection(true);
			// Each SubProgressMonitor claims 2 ticks of the caller's monitor.
			ProxyConfiguration proxyConfiguration = getProxyConfiguration(uri, notify, new SubProgressMonitor(progressMonitor, 2));
			if (proxyConfiguration != null) {
				LOGGER.finer(new StringBuilder("Auto proxy configurations found: ").append(proxyConfiguration).toString());
				proxyConfiguration.setMode(ProxyMode.AUTO_PROXY);
				return proxyConfiguration;
			}
		}

		// Look for other methods
		if ((modes & ProxyMode.WPAD_PROXY) == ProxyMode.WPAD_PROXY || (modes & ProxyMode.PAC_PROXY) == ProxyMode.PAC_PROXY) {
			LOGGER.fine("Looking for all proxy settings");
			ProxyConfiguration proxyConfiguration = proxyDetector.detectProxy(uri, new SubProgressMonitor(progressMonitor, 2));
			if (proxyConfiguration != null) {
				LOGGER.finer(new StringBuilder("Proxy configurations found: ").append(proxyConfiguration).toString());
				// Unlike the first two branches, no mode is set here, so the result keeps mode 0.
				return proxyConfiguration;
			}
		}

		LOGGER.fine("No proxy configuration found");
		return null;
	}

	@Override
	public ProxyConfiguration detectProxy(int modes, URI uri, IProgressMonitor progressMonitor) {
		return detectProxy(modes, uri, true, progressMonitor);
	}

	/**
	 * @see com.quaterio.network.proxy.ProxyManager#getProxyConfiguration(java.net.URI,
	 *      boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public ProxyConfiguration getProxyConfiguration(URI uri, boolean show, final IProgressMonitor monitor) {

		Display display = null;
		// With show false no Display is fetched, so neither the begin update nor the done update
		// is posted.
		if (show) {

			// Init progress monitor
			display = getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (monitor != null && !monitor.isCanceled()) {
							// Two ticks, one marked at once; the done call posted from the finally
							// block completes the task.
							monitor.beginTask(Messages.get().ProxyManager_LoadProxyConfiguration, 2);
							monitor.worked(1);
						}
					}
				});
			}
		}

		try {
			ProxySelector proxySelector = ProxySelector.getDefault();

			if (proxySelector == null) {
				LOGGER.fine("No proxy settings");
				return null;
			}

			// Get first entry
			List<Proxy> proxies = proxySelector.select(uri);

			// An empty list, a null first entry, or a first entry that is not HTTP gives null;
			// later entries are never examined.
			if (proxies == null || proxies.isEmpty()) {
				return null;
			}
			Proxy proxy = proxies.get(0);

			if (proxy == null) {
				return null;
			}

			LOGGER.fine(new StringBuilder("Proxy settings found: Type=").append(proxy.type()).append(" Address=").append(proxy.address()).toString());

			if (proxy.type() != Proxy.Type.HTTP) {
				return null;
			}

			SocketAddress proxyAddress = proxy.address();
			if (!(proxyAddress instanceof InetSocketAddress)) {
				return null;
			}

			// getHostName, unlike the getHostString used in ProxyDetectorImpl, may perform a
			// reverse lookup when the address was given as an IP.
			String hostname = ((InetSocketAddress) proxyAddress).getHostName();
			int port = ((InetSocketAddress) proxyAddress).getPort();

			return new ProxyConfiguration(hostname, port);
		} finally {
			// Runs for every return above, so each return path posts done whenever progress was
			// shown.
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (monitor != null) {
							monitor.done();
						}
					}
				});
			}
		}
	}

	@Override
	public ProxyConfiguration getProxyConfiguration(URI uri, IProgressMonitor progressMonitor) {
		return getProxyConfiguration(uri, false, progressMonitor);
	}

	@Override
	public void storeProxyConfiguration(URI uri, boolean notify, IProgressMonitor progressMonitor) {
		// The URI, notify flag and monitor are ignored; whatever ProxySetter last received is
		// saved, and a null there clears the stored node.
		proxyStorage.storeProxyConfiguration(ProxySetter.INSTANCE.getProxyConfiguration());
	}

	@Override
	public void storeProxyConfiguration(URI uri, IProgressMonitor progressMonitor) {
		storeProxyConfiguration(uri, false, progressMonitor);
	}

	@Override
	public void storeProxyConfiguration(ProxyConfiguration proxyConfiguration, boolean notify, IProgressMonitor progressMonitor) {
		proxyStorage.storeProxyConfiguration(proxyConfiguration);
	}

	@Override
	public boolean testConnection(URL url, final IProgressMonitor progressMonitor) throws MalformedURLException, ProxyAuthenticationRequiredException {

		Display display = getDisplay();
		if (display != null) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (progressMonitor != null && !progressMonitor.isCanceled()) {
						progressMonitor.beginTask(Messages.get().ProxyManagerImpl_TestConnectionStart, 2);
						progressMonitor.worked(1);
					}
				}
			});
		}

		try {
			// Try to establish a connection
			HttpURLConnection connection;

			// A null default selector makes this throw NullPointerException, which is caught below
			// and yields false.
			List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
			if (proxies.size() > 0) {
				// Only the first proxy is used; the list is obtained a second time here from the
				// same default selector.
				connection = (HttpURLConnection) url.openConnection(ProxySelector.getDefault().select(url.toURI()).get(0));
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setReadTimeout(timeout);
			connection.connect();
			// If communication error happens throw an exception
			int responseCode = connection.getResponseCode();
			// Reached only when a response code was received; any status but a proxy's 407 counts
			// as a working connection.
			connection.disconnect();
			// This exception is not an IOException, so it leaves the method after the finally
			// block posts done.
			if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				throw new ProxyAuthenticationRequiredException();
			}
		} catch (IOException e) {
			// A 407 that ends in an exception (an https CONNECT) is recognised from its message. It
			// becomes a checked exception so callers can ask for proxy credentials.
			if (requiresAuthentication(e)) {
				throw new ProxyAuthenticationRequiredException();
			} else {
				LOGGER.log(Level.FINE, "Communication error", e);
				// Any other I/O failure, such as a refused connection or a read timeout, counts as
				// no connection.
				return false;
			}
		} catch (NullPointerException e) {
			LOGGER.log(Level.WARNING, "Exception while testing network connection", e);
			return false;
		} catch (URISyntaxException e) {
			// Shouldn't happen
			LOGGER.log(Level.WARNING, "Incorrect URL ", e);
			return false;
		} finally {

			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (progressMonitor != null && !progressMonitor.isCanceled()) {
							progressMonitor.done();
						}
					}
				});
			}
		}

		// There is a connection
		return true;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private boolean requiresAuthentication(IOException e) {
		// Matches the substring anywhere in the message; a null message never matches.
		return e.getMessage() != null && e.getMessage().contains("407");
	}

	public void setSystemProxyDetection(boolean enabled) {
		System.setProperty("java.net.useSystemProxies", String.valueOf(enabled));
	}

	protected Display getDisplay() {
		return Display.getDefault();
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

}
