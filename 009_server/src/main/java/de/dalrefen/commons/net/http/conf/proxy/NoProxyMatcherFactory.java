package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;

/**
 * Builds the matcher for the hosts a configuration reaches without its proxy.
 */
public final class NoProxyMatcherFactory {

	private NoProxyMatcherFactory() {
	}

	public static NoProxyMatcher createMatcher(TransportConfiguration configuration, String expression) {
		return new NoProxyMatcher(expression);
	}
}
