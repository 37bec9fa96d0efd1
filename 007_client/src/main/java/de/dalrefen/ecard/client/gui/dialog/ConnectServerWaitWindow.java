/*
 * Shows a borderless window with a connect message, owned by and centred on the given frame, until
 * closeWindow disposes it. When headless, nothing is shown and closeWindow does nothing.
 */
package de.dalrefen.ecard.client.gui.dialog;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A small window shown while a server is contacted.
 */
public class ConnectServerWaitWindow
{
	private final Frame owner;

	private JWindow window;

	public ConnectServerWaitWindow(Frame owner)
	{
		this.owner = owner;
	}

	public void showWindow()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		window = new JWindow(owner);
		window.getContentPane().add(new JLabel("Verbindung zum Server wird aufgebaut ..."));
		window.pack();
		window.setLocationRelativeTo(owner);
		window.setVisible(true);
	}

	public void closeWindow()
	{
		if (window != null)
		{
			window.dispose();
			// Cleared so that a second close does nothing and showWindow can open a new window
			// later.
			window = null;
		}
	}
}
