/*
 * Wires the proxy classes together by hand as a runnable entry point. It reads the stored proxy
 * through ProxyManager and pushes it into ProxySetter so connections use it. It then lets the user
 * change it in NetworkSettingsDialog and prints what ProxySetter ends up holding.
 */
package com.quaterio.network.proxy.example;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyMode;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.ui.NetworkSettingsDialog;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Example program: opens the network settings dialog for the URL given as its argument.
 */
public class NetworkSettingsExample {

	/**
	 * Applies the stored proxy, opens the dialog and prints the proxy it leaves in
	 * {@link ProxySetter}.
	 *
	 * @param args
	 *            URL to test and store the settings for; none gives <code>null</code>
	 * @throws MalformedURLException
	 *             if the argument is no URL
	 */
	public static void main(String[] args) throws MalformedURLException {
		Display display = new Display();
		Shell shell = new Shell(display);
		URL url = args.length > 0 ? new URL(args[0]) : null;

		// The stored mode is asked without a target URI. When no proxy is stored the result is
		// null and ProxySetter is left as it was.
		ProxyConfiguration stored = ProxyManager.INSTANCE.detectProxy(ProxyMode.STORED_PROXY, null, new NullProgressMonitor());
		if (stored != null) {
			ProxySetter.INSTANCE.setProxyConfiguration(stored);
		}
		// open() blocks until the dialog closes, because JFace windows block on open by default,
		// so the print below sees the dialog's final choice.
		new NetworkSettingsDialog(shell, url).open();

		System.out.println("Proxy: " + ProxySetter.INSTANCE.getProxyConfiguration());
		display.dispose();
	}
}
