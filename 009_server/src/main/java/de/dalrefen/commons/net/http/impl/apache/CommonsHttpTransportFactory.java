package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.ProxyClient;

/**
 * Opens connections as a transport configuration says, with Apache HttpClient: through the
 * proxy's CONNECT tunnel where the configuration names a proxy for the host, else directly.
 */
public class CommonsHttpTransportFactory {

	/** Given to the tunnel when the proxy has no credentials (the client needs an object). */
	private static final org.apache.http.auth.Credentials NO_CREDENTIALS = new org.apache.http.auth.Credentials() {
		@Override
		public Principal getUserPrincipal() {
			return null;
		}

		@Override
		public String getPassword() {
			return null;
		}
	};

	private TransportConfiguration transportConfiguration = new TransportConfiguration();

	public TransportConfiguration getTransportConfiguration() {
		return transportConfiguration;
	}

	public void setTransportConfiguration(TransportConfiguration transportConfiguration) {
		this.transportConfiguration = transportConfiguration;
	}

	/**
	 * @return a socket connected to host and port, through the proxy if one is configured for the host
	 */
	public Socket createSocket(String host, int port) throws IOException {
		HttpProxySettings proxy = transportConfiguration.getProxyProvider().getProxySettings(host);
		if (proxy == null) {
			return new Socket(host, port);
		}
		Credentials credentials = proxy.getCredentials();
		if (credentials == null && transportConfiguration.getCredentialsProvider() != null) {
			credentials = transportConfiguration.getCredentialsProvider().getCredentials(proxy);
		}
		try {
			return new ProxyClient().tunnel(new HttpHost(proxy.getHost(), proxy.getPort()), new HttpHost(host, port),
					credentials == null ? NO_CREDENTIALS
							: new UsernamePasswordCredentials(credentials.getUname(), credentials.getPassword()));
		} catch (HttpException e) {
			throw new IOException("No tunnel through " + proxy + " to " + host + ":" + port, e);
		}
	}
}
