package de.dalrefen.gov2.jca_provider.ocf.cards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Process-wide settings, read once on first use; later changes to the file are not seen.
 */
public class CardPerformanceSettings {

	private static final String SLASH = "/";
	public static final String FILENAME_PERFOMANCE_SETTINGS = "cardPerformanceSettings.xml";
	public static final List<String> PEFORMANCE_SETTINGS_SEARCH_DIRECTORIES = Collections
			.<String> unmodifiableList(Arrays.asList(".",
					System.getProperty("user.home")));
	public static final String BOOLEAN_TRUE = Boolean.TRUE.toString();
	public static final String BOOLEAN_FALSE = Boolean.FALSE.toString();
	public static final boolean DEFAULT_BOOLEAN_VALUE = true;

	private static CardPerformanceSettings SINGLETON = null;

	private Properties properties = new Properties();

	private CardPerformanceSettings() {
		loadSettings();
	}

	/**
	 * laedt die Einstellungen aus dem Classpath oder, falls dort nicht
	 * vorhanden, aus dem ersten lesbaren Suchverzeichnis.
	 */
	private void loadSettings() {
		// The classpath root is tried first. Only if the file is absent there are the current
		// directory and then user.home searched, and the first readable file wins.
		InputStream is = null;
		is = this.getClass().getResourceAsStream(
				SLASH + FILENAME_PERFOMANCE_SETTINGS);
		if (is == null) {
			File f;
			for (String dir : PEFORMANCE_SETTINGS_SEARCH_DIRECTORIES) {
				f = new File(dir + File.separator
						+ FILENAME_PERFOMANCE_SETTINGS);
				if (f.exists() && f.isFile() && f.canRead()) {
					try {
						is = new FileInputStream(f);
						break;
					} catch (FileNotFoundException e) {
						// naechstes Verzeichnis versuchen
					}
				}
			}

		}
		if (is != null) {
			try {
				// The file must be in the java.util.Properties XML format.
				properties.loadFromXML(is);
			} catch (IOException e) {
				// Einstellungen bleiben leer
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create and load only one instance.
	 */
	public static synchronized CardPerformanceSettings getInstance() {
		if (SINGLETON == null) {
			SINGLETON = new CardPerformanceSettings();
		}
		return SINGLETON;
	}

	/**
	 * @see Properties#getProperty(String, String)
	 */
	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * no default value.
	 * 
	 * @see #getProperty(String, String)
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * 
	 * @param key
	 * @return if key not found {@link #DEFAULT_BOOLEAN_VALUE}
	 * @see #getBooleanProperty(String, String)
	 */
	public boolean getBooleanProperty(String key) {
		return getBooleanProperty(key, null);
	}

	/**
	 * liefert <code>true</code>, wenn der Wert <code>BOOLEAN_TRUE</code> ist;
	 * ist kein Wert vorhanden, {@link #DEFAULT_BOOLEAN_VALUE}.
	 * 
	 * @param defaultValue
	 *            has to be <code>null</code>, <code>BOOLEAN_TRUE</code> or
	 *            <code>BOOLEAN_FALSE</code>
	 * @throws IllegalArgumentException
	 *             if default value is not accepted
	 */
	public boolean getBooleanProperty(String key, String defaultValue)
			throws IllegalArgumentException {
		// The default is checked before the lookup, so a bad default throws even when the key is
		// set.
		if (defaultValue != null && !BOOLEAN_TRUE.equals(defaultValue)
				&& !BOOLEAN_FALSE.equals(defaultValue)) {
			throw new IllegalArgumentException("illegal default value: '"
					+ defaultValue + "', '" + BOOLEAN_TRUE + "' or '"
					+ BOOLEAN_FALSE + "' expected");
		}
		String propertyValue = properties.getProperty(key, defaultValue);
		// The match is exact and case-sensitive, so "TRUE" or "yes" yields false. A missing key
		// with a null default yields true.
		return propertyValue != null ? BOOLEAN_TRUE.equals(propertyValue)
				: DEFAULT_BOOLEAN_VALUE;
	}
}
