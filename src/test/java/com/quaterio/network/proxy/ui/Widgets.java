/*
 * Lets tests drive SWT widgets without a real user. find walks the widget tree, button picks a
 * button by its label, and click mimics what SWT does on a real click. waitUntil runs the default
 * display's event loop so background work that posts back to the UI thread can finish. Everything
 * here must run on the display's thread.
 */
package com.quaterio.network.proxy.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Test helper: finds widgets, clicks them as SWT reports a click, and runs the event loop.
 */
final class Widgets {

	private Widgets() {
	}

	/**
	 * @return every control of the type under root, in creation order
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first, with each parent before its children, so list order follows creation order
		// through the tree.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * @return the button with this text under root
	 */
	static Button button(Composite root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("No button " + text));
	}

	/**
	 * Clicks the button; a radio button becomes the only selected one of its group.
	 */
	static void click(Button button) {
		// A Selection event alone does not change a radio's state. The group, meaning the radio
		// siblings under the same parent, is updated first, as a real click would do, before
		// listeners run.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(sibling == button);
				}
			}
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the event loop until the condition holds, at most ten seconds.
	 */
	static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so on timeout the loop ends here.
				fail("Condition not reached");
			}
			// readAndDispatch returns false when no event is waiting. Sleeping then avoids a busy
			// loop, and the 10 ms pause bounds how late a met condition is noticed.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
