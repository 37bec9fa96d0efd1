package de.dalrefen.ecard.client.gui.dialog.config;

import javax.swing.JDialog;

/**
 * Settings dialog; its network page holds the proxy settings.
 */
public class ConfigDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	public final NetworkPanel pNetwork = new NetworkPanel();

	public ConfigDialog(JDialog owner)
	{
		super(owner, "Einstellungen", true);
		getContentPane().add(pNetwork);
	}
}
