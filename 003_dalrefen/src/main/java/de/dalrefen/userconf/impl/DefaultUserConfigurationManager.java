/*
 * Loads the user configuration of smart-card drivers and terminals once and keeps it for the
 * process. The first getManager call picks the source: a file path from the system property, or
 * else the class-path resource. It unmarshals that source with JAXB through read and caches the
 * resulting manager in a static field, and later calls return that same instance without reading
 * again. Lookup, parsing and wrong-root failures all surface as IOException and nothing is cached
 * then, so the next call tries again.
 */
package de.dalrefen.userconf.impl;

import de.dalrefen.userconf.UserConfigurationManager;
import de.dalrefen.userconf.xml.UserConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the user configuration once: from the file named by the system property
 * {@value #SYSTEM_PROPERTY_FILE} if it is set, else from the class-path resource
 * {@value #DEFAULT_RESOURCE}.
 */
public final class DefaultUserConfigurationManager implements UserConfigurationManager {

	public static final String SYSTEM_PROPERTY_FILE = "de.dalrefen.userconf.file";

	public static final String DEFAULT_RESOURCE = "de/dalrefen/userconf/userconf.xml";

	private static final Log LOG = LogFactory.getLog(DefaultUserConfigurationManager.class);

	/**
	 * Null until the first successful read; only getManager sets it, under the class lock.
	 */
	private static DefaultUserConfigurationManager manager = null;

	private final UserConfiguration configuration;

	private DefaultUserConfigurationManager(final UserConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Synchronized so that concurrent first calls read and create the manager only once.
	 */
	public static synchronized DefaultUserConfigurationManager getManager() throws IOException {
		if (manager == null) {
			final String file = System.getProperty(SYSTEM_PROPERTY_FILE);
			final URL url;
			// An empty property value counts as unset, so the class-path resource is used instead.
			if (file != null && !file.isEmpty()) {
				url = new File(file).toURI().toURL();
			} else {
				// Looked up through the class loader of this class, so the resource must be
				// visible to that loader.
				url = DefaultUserConfigurationManager.class.getClassLoader().getResource(DEFAULT_RESOURCE);
				if (url == null) {
					throw new IOException("user configuration not found: " + DEFAULT_RESOURCE);
				}
			}
			LOG.debug("reading user configuration from " + url);
			manager = new DefaultUserConfigurationManager(read(url));
		}
		return manager;
	}

	private static UserConfiguration read(final URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			final Object o = JAXBContext.newInstance(UserConfiguration.class).createUnmarshaller().unmarshal(in);
			// Rejects any other unmarshalled object, for instance a JAXBElement wrapper, instead
			// of failing on the cast below.
			if (!(o instanceof UserConfiguration)) {
				throw new IOException("no user configuration: " + url);
			}
			return (UserConfiguration) o;
		} catch (final JAXBException e) {
			throw new IOException("user configuration not readable: " + url, e);
		}
	}

	@Override
	public UserConfiguration getConfiguration() {
		return configuration;
	}
}
