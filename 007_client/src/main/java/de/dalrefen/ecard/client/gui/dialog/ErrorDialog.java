package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.Messages;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows an error to the user; the key names the title text. Without a display the error goes to
 * the error output.
 */
public final class ErrorDialog
{
	private static final Logger LOG = LogManager.getLogger(ErrorDialog.class);

	private ErrorDialog()
	{
	}

	public static void showDialog(Component parent, String key, String message)
	{
		show(parent, Messages.getString(key), message);
	}

	public static void showDialog(Component parent, String key, String message, String details)
	{
		show(parent, Messages.getString(key), message + "\n" + details);
	}

	private static void show(Component parent, String title, String message)
	{
		LOG.error("{}: {}", title, message);
		if (GraphicsEnvironment.isHeadless())
		{
			System.err.println(title + ": " + message);
			return;
		}
		String html = "<html>" + message.replace("\n", "<br>") + "</html>";
		JOptionPane.showMessageDialog(parent, html, title, JOptionPane.ERROR_MESSAGE);
	}
}
