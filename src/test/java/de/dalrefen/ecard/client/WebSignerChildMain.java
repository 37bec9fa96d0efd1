package de.dalrefen.ecard.client;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Start of WebSigner in the child JVM of WebSignerStartTest: closes each dialog as it opens and
 * prints its title and message, so that the error paths run through to their exit.
 */
public final class WebSignerChildMain
{
	private WebSignerChildMain()
	{
	}

	public static void main(String[] args)
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog)
			{
				JDialog dialog = (JDialog) e.getSource();
				Object message = dialog.getContentPane().getComponent(0) instanceof JOptionPane
					? ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage() : "";
				System.out.println("DIALOG " + dialog.getTitle() + ": " + message);
				dialog.dispose();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		WebSigner.main(args);
	}
}
