package de.drariren.CompInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version information of a component, read from a class-path resource in properties form
 * (key "component.version"), e.g. the resource "mcard.version".
 */
public class ComponentInfo {

	public static final String KEY_VERSION = "component.version";

	private final String resource;

	private final Properties properties = new Properties();

	/**
	 * @throws IllegalArgumentException if the resource can not be found or read
	 */
	public ComponentInfo(final String resource) {
		if (resource == null || resource.isEmpty()) {
			throw new IllegalArgumentException("resource not permitted as null or empty");
		}
		this.resource = resource;
		final String path = resource.startsWith("/") ? resource.substring(1) : resource;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ComponentInfo.class.getClassLoader();
		}
		try (InputStream in = loader.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("component info resource not found: " + resource);
			}
			properties.load(in);
		} catch (final IOException e) {
			throw new IllegalArgumentException("component info resource not readable: " + resource, e);
		}
	}

	/**
	 * The version as given, e.g. "2.4.1" or "2.4.1-SNAPSHOT".
	 */
	public String getComponentVersion() {
		final String version = properties.getProperty(KEY_VERSION);
		if (version == null || version.trim().isEmpty()) {
			throw new IllegalStateException("no " + KEY_VERSION + " in " + resource);
		}
		return version.trim();
	}
}
