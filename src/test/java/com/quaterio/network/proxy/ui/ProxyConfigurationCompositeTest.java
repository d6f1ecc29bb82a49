/*
 * Tests ProxyConfigurationComposite purely through its widgets. The three radio buttons and the
 * host and port fields are found by creation order, and each choice is checked by what ProxySetter
 * holds afterwards. Manual values reach ProxySetter when the port field loses focus, and "no
 * proxy" clears both the setter and the fields. The port field refuses anything but an empty text
 * or a valid port number, and automatic detection fills the fields asynchronously.
 */
package com.quaterio.network.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.TestNetwork;

import java.net.URL;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The proxy choice, through its widgets.
 */
@ExtendWith(TestNetwork.class)
class ProxyConfigurationCompositeTest {

	private Shell shell;
	private ProxyConfigurationComposite composite;
	private Button noProxy;
	private Button auto;
	private Button manual;
	private Text host;
	private Text port;

	@BeforeEach
	void setUp() throws Exception {
		shell = new Shell(Display.getDefault());
		composite = new ProxyConfigurationComposite(shell, SWT.NONE, new URL("http://target.invalid/"));
		// The indexes follow the order in which the composite creates its widgets: no proxy,
		// automatic, manual, then host before port. Changing that order breaks these lookups.
		List<Button> buttons = Widgets.find(composite, Button.class);
		noProxy = buttons.get(0);
		auto = buttons.get(1);
		manual = buttons.get(2);
		List<Text> texts = Widgets.find(composite, Text.class);
		host = texts.get(0);
		port = texts.get(1);
	}

	@Test
	void manualHostAndPortGoToProxySetterOnFocusLostAndNoProxyClearsIt() {
		Widgets.click(manual);
		host.setText("manual.invalid");
		port.setText("3128");
		// setText sends no focus events, so the focus loss the composite waits for is sent by
		// hand.
		port.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("Proxy=manual.invalid:3128", String.valueOf(ProxySetter.INSTANCE.getProxyConfiguration()));

		Widgets.click(noProxy);
		assertNull(ProxySetter.INSTANCE.getProxyConfiguration());
		// Choosing no proxy also empties the host field.
		assertEquals("", host.getText());
	}

	@Test
	void portFieldTakesOnlyAPortNumberOrNothing() {
		port.setText("8080");
		// setText still passes through the field's verify listener, so a rejected value keeps the
		// previous text. 70000 is above 65535, the largest TCP port.
		port.setText("abc");
		assertEquals("8080", port.getText());
		port.setText("70000");
		assertEquals("8080", port.getText());
		port.setText("");
		assertEquals("", port.getText());
	}

	@Test
	void loadProxyConfigurationShowsWhatProxySetterHolds() {
		ProxySetter.INSTANCE.setProxyConfiguration(new ProxyConfiguration("held.invalid", 8081));
		// Loading is not finished when the call returns, so the test waits for the manual radio
		// through the event loop.
		composite.loadProxyConfiguration();

		Widgets.waitUntil(manual::getSelection);
		assertFalse(noProxy.getSelection());
		assertEquals("held.invalid", host.getText());
		assertEquals("8081", port.getText());
	}

	@Test
	void autoDetectionFillsHostAndPortFromThePlatformSearch() {
		System.setProperty("http.proxyHost", "auto.invalid");
		System.setProperty("http.proxyPort", "3130");

		// Selecting automatic starts a search that reads the Java proxy properties set above. Its
		// result arrives later, so the host field is polled.
		Widgets.click(auto);
		Widgets.waitUntil(() -> "auto.invalid".equals(host.getText()));
		assertEquals("3130", port.getText());
		assertEquals("Proxy=auto.invalid:3130", String.valueOf(ProxySetter.INSTANCE.getProxyConfiguration()));
	}
}
