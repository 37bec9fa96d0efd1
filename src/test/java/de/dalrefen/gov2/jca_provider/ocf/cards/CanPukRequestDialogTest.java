/*
 * Drives the CAN and PUK request the way a user would. request starts the blocking ask on its own
 * thread and waits for the PIN window to appear. It then types into the window's single password
 * field and clicks the button matching the given label. The code entered comes back through the
 * FutureTask. find collects components by walking the window's component tree.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;

/**
 * CAN and PUK requests (CanPukRequestDialog with the default PIN window of GovCHVDialogProvider) driven like a
 * user: the code typed and OK pressed gives the code, Cancel gives null. Needs a display (Xvfb).
 */
class CanPukRequestDialogTest {

	/** Asks in its own thread, as the card service's caller waits, and answers in the window shown. */
	private static char[] request(BDialogMode mode, String typed, String buttonKey) throws Exception {
		// The call blocks until the window is answered, so it runs in a FutureTask on another
		// thread while this thread finds and answers the window.
		FutureTask<char[]> asked = new FutureTask<>(
				() -> CanPukRequestDialog.requestUserAuthenticationCode(OCFCertificateInfo.Usage.RFID, mode, "Simulated Reader 0", 6));
		new Thread(asked).start();
		JDialog w = null;
		// Polls every 50 ms for up to 20 seconds, matching the dialog by its class's simple name;
		// if several are showing, the last one found is used.
		long end = System.currentTimeMillis() + 20000;
		while (w == null && System.currentTimeMillis() < end) {
			for (Window candidate : Window.getWindows()) {
				if (candidate instanceof JDialog && candidate.isShowing() && "GovCHV_JDialog".equals(candidate.getClass().getSimpleName())) {
					w = (JDialog) candidate;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull(w, "window not shown");
		// An effectively final copy, so the lambdas below can capture it.
		JDialog window = w;
		// The button is found by its label, read from the same bundle the dialog uses, so the
		// match follows the active locale.
		String buttonText = ResourceBundle.getBundle(DefaultGovCHVDialog.class.getName()).getString(buttonKey);
		AtomicReference<JButton> button = new AtomicReference<>();
		// Swing components are read and changed only on the event thread; invokeAndWait returns
		// once this has run, and wraps a failed assertion in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			List<JPasswordField> fields = find(window.getContentPane(), JPasswordField.class, new ArrayList<>());
			assertEquals(1, fields.size());
			fields.get(0).setText(typed);
			for (JButton b : find(window.getContentPane(), JButton.class, new ArrayList<>())) {
				if (buttonText.equals(b.getText())) {
					button.set(b);
				}
			}
		});
		assertNotNull(button.get(), buttonText);
		SwingUtilities.invokeAndWait(() -> button.get().doClick());
		// A missing answer after 10 seconds ends in a TimeoutException.
		return asked.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first; only components that are showing are added to found, which is returned so a
	 * call can start with a fresh list.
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

	@Test
	void codeTypedGivesTheCodeCancelGivesNull() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		assertArrayEquals("123456".toCharArray(), request(BDialogMode.EID_CAN, "123456", "chv_dialog.button.ok.text"));
		// Cancel must give null even though a code was typed.
		assertNull(request(BDialogMode.EID_PUK, "654321", "chv_dialog.button.cancel.text"));
	}
}
