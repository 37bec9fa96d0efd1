package de.dalrefen.gov2.server.ldap;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.impl.apache.CommonsHttpTransportFactory;
import de.dalrefen.commons.net.http.impl.apache.ProxiedSocketFactory;

import java.util.Hashtable;

import javax.net.SocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JNDI Socket factory that uses the Commons Http transport layer to establish
 * proxied ldap connections.
 *
 */
public class ProxiedLdapSocketFactory extends ProxiedSocketFactory {

	/**
	 * JNDI environment key for the LDAP socket factory. The LDAP provider loads the named class
	 * and calls its static getDefault.
	 */
	private static final String ENV_SOCKET_FACTORY = "java.naming.ldap.factory.socket";
	private static final Log LOG = LogFactory
			.getLog(ProxiedLdapSocketFactory.class);
	/**
	 * Returned by getDefault; null until initDefault or setDefault runs.
	 */
	private static ProxiedLdapSocketFactory socketFactory = null;
	private final CommonsHttpTransportFactory transportFactory;
	private final Hashtable<String, String> env = new Hashtable<String, String>();
	private boolean proxiedLdap = false;

	/**
	 * Creates a proxied socket factory for the given transport configuration.
	 * The factory is registered in the environment only if a default proxy is
	 * configured.
	 *
	 * @param transportConfiguration
	 *            transport configuration
	 */
	public ProxiedLdapSocketFactory(TransportConfiguration transportConfiguration) {
		this.transportFactory = new CommonsHttpTransportFactory();
		transportFactory.setTransportConfiguration(transportConfiguration);
		// Without a default proxy the key is kept out of env, so contexts built from getEnv use
		// the provider's usual sockets.
		if (transportConfiguration.getProxyProvider()
				.getDefaultProxySettings() == null) {
			LOG.info("No proxy needed for LDAP. Unregistering ProxiedLdapSocketFactory");
			this.env.remove(ENV_SOCKET_FACTORY);
			this.proxiedLdap = false;
		} else {
			// Registered by class name, so JNDI uses the static default instead of this particular
			// instance.
			this.env.put(ENV_SOCKET_FACTORY,
					ProxiedLdapSocketFactory.class.getName());
			LOG.info("Registering ProxiedLdapSocketFactory for proxied LDAP contexts");
			this.proxiedLdap = true;
		}
	}

	@Override
	protected CommonsHttpTransportFactory getTransportFactory() {
		return this.transportFactory;
	}

	/**
	 * Get the default socket factory instance of this class.
	 *
	 * @return the default socket factory instance of this class or null if
	 *         none has been set.
	 */
	public static SocketFactory getDefault() {
		return socketFactory;
	}
	
	/**
	 * Initializes the default socket factory from a given transport configuration.
	 * @param transportConfiguration
	 */
	public static void initDefault(TransportConfiguration transportConfiguration) {
		// Replaces any earlier default. Only contexts created afterwards pick it up.
		socketFactory = new ProxiedLdapSocketFactory(transportConfiguration);
	}
	
	/**
	 * Sets the default socket factory.
	 * @param factory
	 */
	public static void setDefault(ProxiedLdapSocketFactory factory) {
		socketFactory = factory;
	}

	public Hashtable<String, String> getEnv() {
		// Returns a copy, so callers can add their own entries without changing this factory's
		// env.
		return (Hashtable<String, String>) this.env.clone();
	}

	public boolean isProxiedLdap() {
		return proxiedLdap;
	}
}
