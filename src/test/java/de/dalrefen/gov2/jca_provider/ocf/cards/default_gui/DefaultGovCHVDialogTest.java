/*
 * Drives the PIN window from a test thread as a user would. Each test dialog gets a configuration
 * in CARD_VERIFY mode, and show runs on its own thread because it blocks until the window closes.
 * The test thread polls the open windows for the visible GovCHV_JDialog. It finds the buttons and
 * the password field by a recursive search on the event dispatch thread, types a PIN and clicks OK
 * or Cancel. It then joins the showing thread and reads the result and the PIN. OK gives result 0
 * and the typed PIN, Cancel gives 2 and the marker "#cancelled#". Without a display the test is
 * skipped.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

/**
 * The PIN window (DefaultGovCHVDialog showing GovCHV_JDialog) driven like a user: the PIN typed
 * and OK pressed, or Cancel pressed. Needs a display (Xvfb).
 */
class DefaultGovCHVDialogTest {

	/**
	 * A fresh dialog per call, so the second run does not see the first one's result or PIN.
	 */
	private static DefaultGovCHVDialog dialog(BDialogMode mode) {
		DefaultGovCHVDialog d = new DefaultGovCHVDialog();
		d.setConfiguration(new GovCHVConfiguration(2, mode, 6, 8,
				new OCFCertificateInfo(null, OCFCertificateInfo.Usage.SIG, OCFCertificateInfo.ChainEntry.USER),
				"Simulated Reader 0", null, null, null, GovCS.class));
		return d;
	}

	/** Shows the dialog in its own thread, as the card service does, and waits for its window. */
	private static GovCHV_JDialog show(DefaultGovCHVDialog d, Thread[] shower) throws Exception {
		// The thread is handed back through shower so the caller can join it once the window is
		// answered.
		shower[0] = new Thread(d::show);
		shower[0].start();
		// Polls every 50 ms for up to 20 s. Only a showing window counts, so the closed window of
		// an earlier run is passed over.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof GovCHV_JDialog && w.isShowing()) {
					return (GovCHV_JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("PIN window not shown");
	}

	/**
	 * Depth-first search through nested containers, collecting only components that are showing.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isShowing()) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	private static JButton button(GovCHV_JDialog w, String text) throws Exception {
		AtomicReference<JButton> b = new AtomicReference<>();
		// Swing components are read on the event dispatch thread. The AtomicReference carries the
		// match out of the lambda, and if several buttons have that text, the last one found is
		// kept.
		SwingUtilities.invokeAndWait(() -> {
			for (JButton j : find(w.getContentPane(), JButton.class, new ArrayList<>())) {
				if (text.equals(j.getText())) {
					b.set(j);
				}
			}
		});
		assertNotNull(b.get(), text);
		return b.get();
	}

	@Test
	void pinTypedAndOkGivesThePinCancelGivesTheMarker() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		DefaultGovCHVDialog d = dialog(BDialogMode.CARD_VERIFY);
		Thread[] shower = new Thread[1];
		GovCHV_JDialog w = show(d, shower);
		// The label is looked up from the dialog's own resources, so the search follows whatever
		// text the window uses.
		JButton ok = button(w, d.getResource("chv_dialog.button.ok.text"));
		SwingUtilities.invokeAndWait(() -> {
			List<JPasswordField> fields = find(w.getContentPane(), JPasswordField.class, new ArrayList<>());
			assertEquals(1, fields.size());
			fields.get(0).setText("123456");
			ok.doClick();
		});
		// Waits up to 10 s for show to return after the click, before its result is read.
		shower[0].join(10000);
		assertEquals(0, d.getResult());
		assertArrayEquals("123456".toCharArray(), d.getPIN());

		DefaultGovCHVDialog c = dialog(BDialogMode.CARD_VERIFY);
		GovCHV_JDialog w2 = show(c, shower);
		JButton cancel = button(w2, c.getResource("chv_dialog.button.cancel.text"));
		SwingUtilities.invokeAndWait(() -> {
			// The text typed before Cancel is discarded: the PIN becomes the marker, not 654321.
			find(w2.getContentPane(), JPasswordField.class, new ArrayList<>()).get(0).setText("654321");
			cancel.doClick();
		});
		shower[0].join(10000);
		assertEquals(2, c.getResult());
		assertArrayEquals("#cancelled#".toCharArray(), c.getPIN());
	}
}
