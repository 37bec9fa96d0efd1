/*
 * A network settings page holding one ProxyServerPanel. getProxyServer hands the call through, so
 * each call builds a new ProxyServer from the field texts as they are at that moment.
 */
package de.dalrefen.ecard.client.gui.dialog.config;

import de.drariren.csl.server.ProxyServer;

import javax.swing.JPanel;

/**
 * Network settings page.
 */
public class NetworkPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final ProxyServerPanel proxyServerPanel = new ProxyServerPanel();

	public NetworkPanel()
	{
		add(proxyServerPanel);
	}

	public ProxyServerPanel getProxyServerPanel()
	{
		return proxyServerPanel;
	}

	public ProxyServer getProxyServer()
	{
		return proxyServerPanel.getProxyServer();
	}
}
