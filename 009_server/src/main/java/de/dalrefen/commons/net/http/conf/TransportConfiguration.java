package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.auth.PresetCredentialsProvider;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;

/**
 * How HTTP connections are made: which proxy to use for a host and the credentials for it.
 */
public class TransportConfiguration {

	private EditableProxyProvider proxyProvider = new EditableProxyProvider();
	private PresetCredentialsProvider credentialsProvider;

	public EditableProxyProvider getProxyProvider() {
		return proxyProvider;
	}

	public void setProxyProvider(EditableProxyProvider proxyProvider) {
		this.proxyProvider = proxyProvider;
	}

	public PresetCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	public void setCredentialsProvider(PresetCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}
}
