/*
 * Drives AuthenticationDialog without blocking, against a FakeProxy that wants a fixed login. A
 * login is kept, and the dialog closes, only when a request through the proxy succeeds with it.
 * Over https the proxy refuses the CONNECT tunnel every time. The dialog shows that as an
 * incorrect login and leaves ProxyManager's username unset.
 */
package com.quaterio.network.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaterio.network.proxy.FakeProxy;
import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.TestNetwork;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The authentication dialog against a local proxy that wants user and secret.
 */
@ExtendWith(TestNetwork.class)
class AuthenticationDialogTest {

	/**
	 * Opens the dialog for the URL through the proxy, enters user and secret and presses OK.
	 */
	private static AuthenticationDialog loginThrough(FakeProxy proxy, String url) throws Exception {
		ProxySetter.INSTANCE.setProxyConfiguration(proxy.configuration());
		AuthenticationDialog dialog = new AuthenticationDialog(new Shell(Display.getDefault()), new URL(url));
		// Without this, open() would run its own event loop and the test would never get past it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Relies on the username field being created before the password field.
		List<Text> texts = Widgets.find(dialog.getShell(), Text.class);
		texts.get(0).setText("user");
		texts.get(1).setText("secret");
		// The assertions follow the click directly, so the login check and the closing both finish
		// inside the click's listeners.
		Widgets.click(Widgets.button(dialog.getShell(), IDialogConstants.OK_LABEL));
		return dialog;
	}

	@Test
	void acceptedLoginIsKeptAndCloses() throws Exception {
		try (FakeProxy proxy = new FakeProxy("user", "secret")) {
			AuthenticationDialog dialog = loginThrough(proxy, "http://target.invalid/");

			// A null shell means the dialog has closed.
			assertNull(dialog.getShell());
			// Exactly one request reached the proxy with the login.
			assertEquals(1, proxy.granted.get());
			assertEquals("user", ProxyManager.INSTANCE.getUsername());
			assertEquals("secret", ProxyManager.INSTANCE.getPassword());
		}
	}

	@Test
	void tunnelThatKeepsAnswering407ShowsIncorrectLoginAndStaysOpen() throws Exception {
		try (FakeProxy proxy = new FakeProxy("user", "secret")) {
			AuthenticationDialog dialog = loginThrough(proxy, "https://target.invalid/");

			assertNotNull(dialog.getShell());
			assertEquals(Messages.get().AuthenticationDialog_IncorrectLogin, dialog.getErrorMessage());
			assertNull(ProxyManager.INSTANCE.getUsername());
		}
	}
}
