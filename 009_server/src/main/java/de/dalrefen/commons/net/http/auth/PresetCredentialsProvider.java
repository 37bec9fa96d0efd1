package de.dalrefen.commons.net.http.auth;

import de.dalrefen.commons.net.http.HttpProxySettings;

/**
 * Gives fixed credentials for one proxy and none for any other.
 */
public class PresetCredentialsProvider {

	private final HttpProxySettings proxy;
	private final Credentials credentials;

	public PresetCredentialsProvider(HttpProxySettings proxy, String user, String password) {
		this.proxy = proxy;
		this.credentials = new Credentials(user, password);
	}

	/**
	 * @return the credentials for the given proxy, null if they are not for it
	 */
	public Credentials getCredentials(HttpProxySettings forProxy) {
		if (forProxy != null && proxy.getHost().equalsIgnoreCase(forProxy.getHost()) && proxy.getPort() == forProxy.getPort()) {
			return credentials;
		}
		return null;
	}
}
