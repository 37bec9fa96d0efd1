/*
 * Holds the default values and system property keys that MCardPcscDebugSetting pairs up, one pair
 * per enum constant. A setting looks up its key with System.getProperty, falls back to the string
 * form of its default, and parses the result with Boolean.parseBoolean. All debug flags default to
 * false. The transaction, keep-alive and terminal-change switches default to true.
 */
package de.dalrefen.java.pcsc.impl;

/*
 * Constants for PC/SC debug settings
 */
public final class MCardDebugSettingConstants {

	/**
	 * The private constructor stops instances from being made; the class is used only through its
	 * static constants.
	 */
	private MCardDebugSettingConstants() {
	}

	// default values

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_ALL = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_MANAGE_ALL = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_MANAGE_CONTEXT = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_MANAGE_CARD = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_READERS = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_STATUS_ALL = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_STATUS_READER = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_STATUS_CARD = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_TRANSACTION = Boolean.FALSE;

	public final static Boolean DEFAULT_MCARD_PCSC_DEBUG_COM = Boolean.FALSE;

	/**
	 * Because the value goes through Boolean.parseBoolean, setting the property to any text other
	 * than "true" (case ignored), such as "yes", turns this switch off.
	 */
	public final static Boolean DEFAULT_MCARD_PCSC_TRANSACTION_ENABLED = Boolean.TRUE;
	
	public final static Boolean DEFAULT_MCARD_PCSC_TRANSACTION_KEEP_ALIVE_ENABLED = Boolean.TRUE;

	public final static Boolean DEFAULT_MCARD_PCSC_TERMINAL_CHANGE_UPDATE_ENABLED = Boolean.TRUE;

	// system property keys

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_ALL = "mcard.pcsc.debug.all";

	/**
	 * Enabling this key also turns on the context and card management settings, which list
	 * MANAGE_ALL as a related setting.
	 */
	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_ALL = "mcard.pcsc.debug.manage.all";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_CONTEXT = "mcard.pcsc.debug.manage.context";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_MANAGE_CARD = "mcard.pcsc.debug.manage.card";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_READERS = "mcard.pcsc.debug.readers";

	/**
	 * Enabling this key also turns on the reader and card status settings through their
	 * related-setting link.
	 */
	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_ALL = "mcard.pcsc.debug.status.all";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_READER = "mcard.pcsc.debug.status.reader";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_STATUS_CARD = "mcard.pcsc.debug.status.card";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_TRANSACTION = "mcard.pcsc.debug.transaction";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_DEBUG_COM = "mcard.pcsc.debug.com";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_TRANSACTION_ENABLED = "mcard.pcsc.transaction.enabled";
	
	/**
	 * System property keys are case-sensitive, so this key must be written exactly as
	 * "mcard.pcsc.transaction.keepAlive".
	 */
	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_TRANSACTION_KEEP_ALIVE_ENABLED = "mcard.pcsc.transaction.keepAlive";

	public final static String SYSTEM_PROPERTY_KEY_MCARD_PCSC_TERMINAL_CHANGE_UPDATE_ENABLED = "mcard.pcsc.terminal.change.update";
}
