package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;

/**
 * One default proxy for every host except those of the no-proxy matcher.
 */
public class EditableProxyProvider {

	private HttpProxySettings defaultProxySettings;
	private NoProxyMatcher noProxyMatcher;

	public HttpProxySettings getDefaultProxySettings() {
		return defaultProxySettings;
	}

	public void setDefaultProxySettings(HttpProxySettings defaultProxySettings) {
		this.defaultProxySettings = defaultProxySettings;
	}

	public void setNoProxyMatcher(NoProxyMatcher noProxyMatcher) {
		this.noProxyMatcher = noProxyMatcher;
	}

	/**
	 * @return the proxy for the given host, null for a direct connection
	 */
	public HttpProxySettings getProxySettings(String host) {
		if (noProxyMatcher != null && noProxyMatcher.matches(host)) {
			return null;
		}
		return defaultProxySettings;
	}
}
