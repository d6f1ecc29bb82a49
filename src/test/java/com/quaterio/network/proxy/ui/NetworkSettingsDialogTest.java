/*
 * Opens NetworkSettingsDialog without blocking and drives it through its buttons. The test button
 * runs the connection check in the background. Each outcome is awaited by spinning the event loop
 * through Widgets.waitUntil: success against a local server, failure on a closed port, or an
 * authentication dialog on a proxy 407. OK stores what ProxySetter holds as the stored proxy, and
 * the help event opens a tray with the help text.
 */
package com.quaterio.network.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.network.proxy.FakeProxy;
import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyMode;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.TestNetwork;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The network settings dialog, opened without blocking.
 */
@ExtendWith(TestNetwork.class)
class NetworkSettingsDialogTest {

	/**
	 * Set by open() in each test; the shell it creates is disposed by TestNetwork afterwards.
	 */
	private NetworkSettingsDialog dialog;

	private void open(URL url) {
		dialog = new NetworkSettingsDialog(new Shell(Display.getDefault()), url);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	private void clickTest() {
		Widgets.click(Widgets.button(dialog.getShell(), Messages.get().NetworkSettingsDialog_TestButtonTitle));
	}

	@Test
	void testShowsSuccessAgainstALocalServer() throws Exception {
		HttpServer server = TestNetwork.startServer();
		try {
			open(TestNetwork.url(server));
			clickTest();
			// Success is shown on the normal message line, not the error line.
			Widgets.waitUntil(() -> Messages.get().NetworkSettingsDialog_ConnectionSuccessful.equals(dialog.getMessage()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void testShowsFailureOnAClosedPort() throws Exception {
		open(TestNetwork.closedPortUrl());
		clickTest();
		// Failure is shown on the error message instead.
		Widgets.waitUntil(() -> Messages.get().NetworkSettingsDialog_ConnectionFailed.equals(dialog.getErrorMessage()));
	}

	@Test
	void testOpensTheAuthenticationDialogOnA407() throws Exception {
		Display display = Display.getDefault();
		AtomicBoolean opened = new AtomicBoolean();
		// The authentication dialog blocks in its own event loop, so a timer closes it from there.
		Runnable closeAuthenticationDialog = new Runnable() {
			@Override
			public void run() {
				// Finds the authentication dialog through its shell's data, which JFace sets to
				// the window. If none is open yet, it checks again in 50 ms.
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof AuthenticationDialog) {
						opened.set(true);
						((AuthenticationDialog) shell.getData()).close();
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		try (FakeProxy proxy = new FakeProxy("user", "secret")) {
			ProxySetter.INSTANCE.setProxyConfiguration(proxy.configuration());
			open(new URL("https://target.invalid/"));
			// Scheduled before the click because the authentication dialog's own event loop still
			// runs timers, and this timer is what closes it.
			display.timerExec(50, closeAuthenticationDialog);
			clickTest();
			Widgets.waitUntil(opened::get);
		} finally {
			// A delay of -1 cancels the pending timer, so a runnable that keeps rescheduling
			// itself cannot reach into later tests.
			display.timerExec(-1, closeAuthenticationDialog);
		}
	}

	@Test
	void okStoresWhatProxySetterHoldsAndCloses() throws Exception {
		ProxySetter.INSTANCE.setProxyConfiguration(new ProxyConfiguration("held.invalid", 8081));
		open(new URL("http://target.invalid/"));

		Widgets.click(Widgets.button(dialog.getShell(), IDialogConstants.OK_LABEL));
		// OK closes the dialog with Window.OK, and afterwards STORED_PROXY returns what
		// ProxySetter held when OK was pressed.
		assertNull(dialog.getShell());
		assertEquals(Window.OK, dialog.getReturnCode());
		ProxyConfiguration stored = ProxyManager.INSTANCE.detectProxy(ProxyMode.STORED_PROXY, null, new NullProgressMonitor());
		// String.valueOf turns a null result into "null", so a missing store fails on the text
		// comparison rather than with a NullPointerException.
		assertEquals("Proxy=held.invalid:8081", String.valueOf(stored));
	}

	@Test
	void helpOpensTheTrayWithTheHelpText() {
		open(null);
		// Help reaches the dialog as an SWT.Help event on its shell, the event the platform sends
		// for the help key.
		dialog.getShell().notifyListeners(SWT.Help, new Event());

		assertNotNull(dialog.getTray());
		// The search starts at the shell, so it also covers labels inside the tray.
		assertTrue(Widgets.find(dialog.getShell(), Label.class).stream()
				.anyMatch(label -> Messages.get().NetworkSettingsDialog_Help.equals(label.getText())));
	}
}
