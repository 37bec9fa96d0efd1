package de.dalrefen.commons.net.http;

import de.dalrefen.commons.net.http.auth.Credentials;

/**
 * Host and port of an HTTP proxy, with the credentials it asks for, if any.
 */
public class HttpProxySettings {

	private final String host;
	private final int port;
	private Credentials credentials;

	public HttpProxySettings(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isCredentialsSet() {
		return credentials != null;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
