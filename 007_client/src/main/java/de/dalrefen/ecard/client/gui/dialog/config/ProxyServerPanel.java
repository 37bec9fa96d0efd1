/*
 * Holds the proxy host and port as free text. readSystemProxy fills the fields from the platform
 * proxy for web addresses. getProxyServer copies the current texts into a new ProxyServer without
 * checking them, so an empty or non-numeric port passes through.
 */
package de.dalrefen.ecard.client.gui.dialog.config;

import de.drariren.csl.server.ProxyServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Proxy host and port fields; they can be filled from the operating system's proxy.
 */
public class ProxyServerPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JTextField host = new JTextField(20);

	private final JTextField port = new JTextField(5);

	public ProxyServerPanel()
	{
		add(new JLabel("Proxy"));
		add(host);
		add(port);
	}

	/**
	 * Fills the fields from the system proxy (java.net.useSystemProxies) for web addresses.
	 */
	public void readSystemProxy()
	{
		String old = System.getProperty("java.net.useSystemProxies");
		// Switched on only for this lookup; the finally block puts the old value back, so the rest
		// of the application keeps its own setting.
		System.setProperty("java.net.useSystemProxies", "true");
		try
		{
			// A sample http URI makes the selector answer for web traffic. The first HTTP proxy
			// with a socket address wins, and DIRECT entries are skipped.
			List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("http://www.example.org/"));
			for (Proxy proxy : proxies)
			{
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
				{
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					host.setText(address.getHostString());
					port.setText(String.valueOf(address.getPort()));
					return;
				}
			}
			// No HTTP proxy was found, so both fields are emptied rather than keeping stale
			// values.
			host.setText("");
			port.setText("");
		}
		finally
		{
			// If the property was unset before, it is cleared, because setProperty does not accept
			// a null value.
			if (old == null)
			{
				System.clearProperty("java.net.useSystemProxies");
			}
			else
			{
				System.setProperty("java.net.useSystemProxies", old);
			}
		}
	}

	public ProxyServer getProxyServer()
	{
		ProxyServer proxyServer = new ProxyServer();
		proxyServer.setHost(host.getText());
		proxyServer.setPort(port.getText());
		return proxyServer;
	}
}
