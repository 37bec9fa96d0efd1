/*
 * Creates the settings dialog on the event thread and shows it from a later event-thread task. It
 * polls up to ten seconds for the dialog to appear and checks that it is modal and showing its
 * network page. It then sends a window-closing event and checks that the dialog is hidden.
 */
package de.dalrefen.ecard.client.gui.dialog.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The settings dialog on the display: it opens modal with its network page and closes on the
 * window's close.
 */
class ConfigDialogTest
{
	@Test
	void opensWithItsNetworkPageAndCloses() throws Exception
	{
		ConfigDialog[] dialog = new ConfigDialog[1];
		// invokeAndWait returns only after construction, so dialog[0] is set before the test
		// thread reads it; the one-element array lets the lambda assign it.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ConfigDialog(new JDialog()));
		// invokeLater, because setVisible on a modal dialog blocks its caller until the dialog
		// closes; the test thread must keep running.
		SwingUtilities.invokeLater(() -> {
			dialog[0].pack();
			dialog[0].setVisible(true);
		});
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!dialog[0].isShowing() && System.nanoTime() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(dialog[0].isShowing());
		assertTrue(dialog[0].isModal());
		assertTrue(dialog[0].pNetwork.getProxyServerPanel().isShowing());

		SwingUtilities.invokeAndWait(() -> dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING)));
		// This empty task runs after events queued by the close, so the check below sees their
		// effect.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(dialog[0].isShowing());
		// Disposes the dialog on the event thread to release its window.
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
	}
}
