/*
 * Shared base for proxy detectors: keeps the listener set and posts progress-monitor updates to
 * the SWT default Display. Progress calls are queued with asyncExec, so they return at once and
 * run later on the UI thread in the order posted, and each is skipped if the monitor is null or
 * canceled. Subclasses call initProgress, then showProgressUpdate, then finishProgress, and
 * notifyListeners with the result.
 */
package com.quaterio.network.proxy.impl;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyDetector;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractProxyDetector implements ProxyDetector {

	/**
	 * A HashSet, so adding the same listener twice registers it once, and notification order is
	 * unspecified.
	 */
	protected final Set<ProxyConfigurationChangedListener> listeners = new HashSet<ProxyConfigurationChangedListener>();

	protected void initProgress(final IProgressMonitor monitor, final int totalWork, final String message) {

		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (monitor != null && !monitor.isCanceled()) {
					monitor.beginTask(message, totalWork);
				}
			}
		});
	}

	protected void showProgressUpdate(final IProgressMonitor monitor, final int work, final String message) {
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (monitor != null && !monitor.isCanceled()) {
					monitor.setTaskName(message);
					monitor.worked(work);
				}
			}
		});
	}

	protected void finishProgress(final IProgressMonitor monitor) {

		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (monitor != null && !monitor.isCanceled()) {
					monitor.done();
				}
			}
		});
	}

	/**
	 * Protected, so a subclass can return another Display.
	 */
	protected Display getDisplay() {
		return Display.getDefault();
	}

	/* (non-Javadoc)
	 * @see com.quaterio.network.proxy.ProxyDetector#addProxyConfigurationChangedListener(com.quaterio.network.proxy.ProxyConfigurationChangedListener)
	 */
	@Override
	public void addProxyConfigurationChangedListener(ProxyConfigurationChangedListener listener) {
		this.listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.quaterio.network.proxy.ProxyDetector#removeProxyConfigurationChangedListener(com.quaterio.network.proxy.ProxyConfigurationChangedListener)
	 */
	@Override
	public boolean removeProxyConfigurationChangedListener(ProxyConfigurationChangedListener listener) {
		return this.listeners.remove(listener);
	}

	/**
	 * Runs synchronously on the caller's thread, which may be a background thread, and passes null
	 * through when nothing was found.
	 */
	protected void notifyListeners(ProxyConfiguration proxyConfiguration) {
		for (ProxyConfigurationChangedListener listener : listeners) {
			listener.proxyConfigurationChanged(proxyConfiguration);
		}
	}
}
