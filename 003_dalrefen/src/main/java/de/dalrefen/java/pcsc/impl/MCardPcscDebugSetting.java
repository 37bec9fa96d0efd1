package de.dalrefen.java.pcsc.impl;

import static de.dalrefen.java.pcsc.impl.MCardDebugSettingConstants.*;

import org.apache.log4j.Logger;

/**
 * Contains all PC/SC debug related global settings, mainly of debugging
 * purposes. The default values for such settings are defined in
 * {@link MCardDebugSettingConstants}.
 */
public enum MCardPcscDebugSetting {

	/**
	 * Each setting reads its own system property and is also on when any related setting is on.
	 * Related settings must be declared above, since an enum constant cannot refer to a later one.
	 * Example: MANAGE_CONTEXT is on if its own property, MANAGE_ALL or ALL is true.
	 */
	ALL(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_ALL, DEFAULT_MCARD_PCSC_DEBUG_ALL), 
	MANAGE_ALL(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_ALL, DEFAULT_MCARD_PCSC_DEBUG_MANAGE_ALL, ALL), 
	MANAGE_CONTEXT(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_CONTEXT, DEFAULT_MCARD_PCSC_DEBUG_ALL, MANAGE_ALL), 
	MANAGE_CARD(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_CARD, DEFAULT_MCARD_PCSC_DEBUG_ALL, MANAGE_ALL), 
	READERS(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_READERS, DEFAULT_MCARD_PCSC_DEBUG_READERS, ALL), 
	STATUS_ALL(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_ALL, DEFAULT_MCARD_PCSC_DEBUG_STATUS_ALL, ALL), 
	STATUS_READER(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_READER, DEFAULT_MCARD_PCSC_DEBUG_STATUS_READER, STATUS_ALL), 
	STATUS_CARD(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_CARD, DEFAULT_MCARD_PCSC_DEBUG_STATUS_CARD, STATUS_ALL), 
	TRANSACTION(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_TRANSACTION, DEFAULT_MCARD_PCSC_DEBUG_TRANSACTION, ALL), 
	COM(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_COM, DEFAULT_MCARD_PCSC_DEBUG_COM, ALL), 
	TRANSACTION_ENABLED(SYSTEM_PROPERTY_KEY_MCARD_PCSC_TRANSACTION_ENABLED, DEFAULT_MCARD_PCSC_TRANSACTION_ENABLED),
	TRANSACTION_KEEP_ALIVE_ENABLED(SYSTEM_PROPERTY_KEY_MCARD_PCSC_TRANSACTION_KEEP_ALIVE_ENABLED, DEFAULT_MCARD_PCSC_TRANSACTION_KEEP_ALIVE_ENABLED),
	TERMINAL_CHANGE_UPDATE(SYSTEM_PROPERTY_KEY_MCARD_PCSC_TERMINAL_CHANGE_UPDATE_ENABLED, DEFAULT_MCARD_PCSC_TERMINAL_CHANGE_UPDATE_ENABLED), 
	/**
	 * Shares its property with ALL and relates to every debug flag, so it is on when any of them
	 * is on. The transaction and terminal-change settings are not part of it.
	 */
	DEBUG(SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_ALL, DEFAULT_MCARD_PCSC_DEBUG_ALL, ALL, MANAGE_ALL, MANAGE_CONTEXT, MANAGE_CARD, READERS, STATUS_ALL, STATUS_READER, STATUS_CARD, TRANSACTION, COM);

	private final static Logger LOG = Logger.getLogger(MCardPcscDebugSetting.class);

	private final String property;

	private final Boolean defaultValue;

	/**
	 * Null means not yet read; reset() clears it so the next isEnabled() parses the property
	 * again.
	 */
	private Boolean currentValue;

	private final MCardPcscDebugSetting[] relatedSettings;

	private MCardPcscDebugSetting(final String property, final Boolean defaultValue, final MCardPcscDebugSetting... relatedSettings) {
		this.property = property;
		this.defaultValue = defaultValue;
		this.relatedSettings = relatedSettings;
	}

	/**
	 * @return true if debug is enabled
	 */
	public boolean isEnabled() {
		// A missing property falls back to defaultValue.
		if (currentValue == null) {
			currentValue = Boolean.parseBoolean(System.getProperty(this.property, this.defaultValue.toString()));
		}
		// Related settings are OR-ed in on every call, not just the first, so the cached value can
		// be raised here but never lowered.
		if (relatedSettings != null) {
			for (MCardPcscDebugSetting relatedSetting : relatedSettings) {
				currentValue |= relatedSetting.isEnabled();
			}
		}
		return currentValue;
	}

	/**
	 * Get the identifier for the debug setting to be changed for a system property.
	 * 
	 * @return this identifier
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * A system property is set means it is not empty
	 * 
	 * @return true if a system property is set.
	 */
	boolean isSet() {
		// An empty value counts as unset, yet isEnabled() parses it as false instead of using the
		// default.
		String value = System.getProperty(this.property);
		return value != null && !value.isEmpty();
	}

	/**
	 * Sets a system property to a Boolean value
	 * 
	 * @param value
	 *          the Boolean value which must be null for default
	 */
	void setSystemProperty(Boolean value) {
		// Null removes the property so the default applies again.
		if (value == null) {
			clear();
			return;
		}
		System.setProperty(property, value.toString());
		// Drops the cache so the new property value is read on the next isEnabled().
		reset();
	}

	/**
	 * Get the default state of this setting
	 * 
	 * @return the hard coded defaultValue default value
	 */
	public boolean getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Release the caches regarding this setting. By doing this parsing the property
	 * value is forced latest on next call to {@link #isEnabled()} or
	 * {@link #isPcscDebugEnabled()}.
	 */
	public void reset() {
		currentValue = null;
	}

	/**
	 * Toggles the current setting
	 */
	public void flip() {
		// Re-reads the property first so the toggle applies to the current value. Only the cache
		// is toggled, so reset() undoes it.
		reset();
		isEnabled();
		currentValue = !currentValue;
	}

	/**
	 * Clear a system property
	 */
	public void clear() {
		reset();
		System.clearProperty(property);
	}

	@Override
	public String toString() {
		// Calling isEnabled() here fills the cache as a side effect.
		return super.toString() + "[property: " + property + ", system: " + isSet() + ", default value: " + defaultValue + ", value: " + isEnabled() + "]";
	}

	/**
	 * Release all caches regarding PC/SC debugging.
	 */
	public static void resetAll() {
		for (MCardPcscDebugSetting value : values()) {
			value.reset();
		}
	}

	/**
	 * Clear all values
	 */
	public static void clearAll() {
		for (MCardPcscDebugSetting value : values()) {
			value.clear();
		}
	}

	/**
	 * Returns true if any PC/SC debug settings are set and enabled.
	 * 
	 * @return true if PC/SC debugging is to be enabled
	 */
	public static boolean isPcscDebugEnabled() {
		// True when any debug flag related to DEBUG is enabled.
		return DEBUG.isEnabled();
	}

	public static void dumpDebugSettings() {
		StringBuilder sb = new StringBuilder("PC/SC debug settings:\n");
		sb.append("  enabled: " + DEBUG.isEnabled() + "\n");
		sb.append("  all: " + ALL.isEnabled() + "\n");
		sb.append("  manage all: " + MANAGE_ALL.isEnabled() + "\n");
		sb.append("    manage context: " + MANAGE_CONTEXT.isEnabled() + "\n");
		sb.append("    manage card: " + MANAGE_CARD.isEnabled() + "\n");
		sb.append("  list readers: " + READERS.isEnabled() + "\n");
		sb.append("  status all: " + STATUS_ALL.isEnabled() + "\n");
		sb.append("    status reader: " + STATUS_READER.isEnabled() + "\n");
		sb.append("    status card: " + STATUS_CARD.isEnabled() + "\n");
		sb.append("  communication: " + COM.isEnabled() + "\n");
		sb.append("  transsaction: " + TRANSACTION.isEnabled() + "\n");
		sb.append("\n");
		sb.append("  transsactions control: \n");
		sb.append("    enabled: " + TRANSACTION_ENABLED.isEnabled() + "\n");
		sb.append("    keep alive enabled: " + TRANSACTION_KEEP_ALIVE_ENABLED.isEnabled() + "\n");
		sb.append("\n");
		sb.append("  terminal changes: \n");
		sb.append("    update: " + TERMINAL_CHANGE_UPDATE.isEnabled() + "\n");
		LOG.info(sb.toString());
		// Printed to standard output as well as logged.
		System.out.println(sb.toString());
	}
}
