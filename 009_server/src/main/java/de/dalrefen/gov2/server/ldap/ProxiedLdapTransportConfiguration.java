/*
 * Builds a transport configuration whose editable proxy provider carries a default HTTP proxy for
 * LDAP connections. Every constructor first runs the no-argument constructor, so the
 * EditableProxyProvider is in place before any settings are written to it. The proxy comes either
 * from a "host:port" expression or from an HttpProxySettings object. The object form can also
 * attach credentials and a matcher for hosts that bypass the proxy.
 */
package de.dalrefen.gov2.server.ldap;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;
import de.dalrefen.commons.net.http.auth.PresetCredentialsProvider;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.NoProxyMatcherFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransportConfiguration implementing a default http proxy settings for LDAP.
 *
 */
public class ProxiedLdapTransportConfiguration extends TransportConfiguration {
	private static final Log LOG = LogFactory
			.getLog(ProxiedLdapTransportConfiguration.class);

	public ProxiedLdapTransportConfiguration(String proxyExpression) {
		this();
		LOG.debug("Creating LDAP transport from proxy expression: " + proxyExpression);
		// The expression must split into exactly two parts: "proxy:3128" gives host "proxy" and
		// port 3128. The port part is not trimmed, so "proxy: 3128" makes parseInt throw a
		// NumberFormatException.
		String[] proxyHostPort = proxyExpression.split(":");
		if (proxyHostPort.length != 2) {
			throw new IllegalArgumentException("Invalid expression: "
					+ proxyExpression + ". Use host:port");
		}
		String proxyHost = proxyHostPort[0].trim();
		int proxyPort = Integer.parseInt(proxyHostPort[1]);
		getProxyProvider().setDefaultProxySettings(
				new HttpProxySettings(proxyHost, proxyPort));
	}
	
	public ProxiedLdapTransportConfiguration() {
		// The other constructors call getProxyProvider and set values on it, which depends on this
		// editable provider being installed first.
		setProxyProvider(new EditableProxyProvider());
	}

	public ProxiedLdapTransportConfiguration(HttpProxySettings proxySettings) {
		this();
		getProxyProvider().setDefaultProxySettings(proxySettings);
		// Credentials are attached only when the settings report them, and the
		// PresetCredentialsProvider binds them to these proxy settings.
		if (proxySettings.isCredentialsSet()) {
			LOG.debug("Proxy provides credentials");
			Credentials creds = proxySettings.getCredentials();
			setCredentialsProvider(new PresetCredentialsProvider(
					proxySettings, creds.getUname(), creds.getPassword()));
		}
	}

	public ProxiedLdapTransportConfiguration(HttpProxySettings proxySettings, String noProxyHostsExpression) {
		this(proxySettings);
		// A null or empty expression leaves the no-proxy matcher as it is; otherwise the matcher
		// is built for this configuration.
		if (noProxyHostsExpression != null && !"".equals(noProxyHostsExpression)) {
			getProxyProvider().setNoProxyMatcher(NoProxyMatcherFactory.createMatcher(this, noProxyHostsExpression));
		}
	}
}
