/*
 * Holds the configuration keys and default values that the Property enum reads through its
 * constructor arguments. Each setting is a KEY_* name paired with a DEFAULT_VALUE_* string, and
 * booleans and numbers are kept as text too. These strings are what the editor components show and
 * select.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

/**
 * Interface with all kind of configuration parameter
 * 
 */
interface PropertyConstants {
	/**
	 * The text "null", which is not Java null; DEFAULT_VALUE_PIN_INIT holds the same text.
	 */
	String NULL = "null";
	// general configuration parameters
	String KEY_DIALOG = "KEY_DIALOG";
	String DEFAULT_VALUE_DIALOG = "false";
	String KEY_CERTIFICATE_FILE = "KEY_CERTIFICATE_FILE";
	String DEFAULT_VALUE_CERTIFICATE_FILE = "/home/devuser/workspace/mcard/resources/cer_p12/certificate.cer";
	String KEY_INITIALIZED = "KEY_INITIALIZED";
	String DEFAULT_VALUE_INITIALIZED = "true";

	// Keystore specific configuration parameters
	String KEY_KEYSTORE_USE = "KEY_STORE_USE";
	String DEFAULT_VALUE_KEYSTORE_USE = "true";
	String KEY_KEYSTORE_FILE = "KEY_STORE_FILE";
	String DEFAULT_VALUE_KEYSTORE_FILE = "";
	String KEY_KEYSTORE_TYPE = "KEY_STORE_TYPE";
	String DEFAULT_VALUE_KEYSTORE_TYPE = "PKCS12";
	String KEY_KEYSTORE_PASSWORD = "KEY_STORE_PASSWORD";
	String DEFAULT_VALUE_KEYSTORE_PASSWORD = "";

	// PIN specific configuration parameter
	String KEY_USES_NULL_PIN = "KEY_USES_NULL_PIN";
	String DEFAULT_VALUE_USES_NULL_PIN = "false";
	String KEY_PIN_FORMAT = "KEY_PIN_FORMAT";
	/**
	 * Must equal one of Property's four format names exactly, or the combo box cannot select it.
	 */
	String DEFAULT_VALUE_PIN_FORMAT = "T.50 Encoding";
	String KEY_PIN_BLOCK_LENGTH = "KEY_PIN_BLOCK_LENGTH";
	String DEFAULT_VALUE_PIN_BLOCK_LENGTH = "0";
	String KEY_PIN_BLOCK_FILLER = "KEY_PIN_BLOCK_FILLER";
	/**
	 * One byte written as two lower-case hex digits, matching what the HEXSTRING field accepts.
	 */
	String DEFAULT_VALUE_PIN_BLOCK_FILLER = "00";
	String KEY_PIN_INIT = "KEY_PIN_INIT";
	String DEFAULT_VALUE_PIN_INIT = "null";
	String KEY_PIN_MAX_LENGTH = "KEY_PIN_MAX_LENGTH";
	String DEFAULT_VALUE_PIN_MAX_LENGTH = "12";
	String KEY_PIN_MIN_LENGTH = "KEY_PIN_MIN_LENGTH";
	String DEFAULT_VALUE_PIN_MIN_LENGTH = "6";
	String KEY_PIN_MAX_LENGTH_INIT = "KEY_PIN_MAX_LENGTH_INIT";
	/**
	 * The empty default matches the "" entry first in Property's choice list, so the combo box can
	 * select it.
	 */
	String DEFAULT_VALUE_PIN_MAX_LENGTH_INIT = "";
	String KEY_PIN_MIN_LENGTH_INIT = "KEY_PIN_MIN_LENGTH_INIT";
	String DEFAULT_VALUE_PIN_MIN_LENGTH_INIT = "";
	// --- PIN relevant values only for test driver
	String KEY_PIN_CURRENT = "KEY_PIN_CURRENT";
	String KEY_PIN_NEW = "KEY_PIN_NEW";
	String KEY_PIN_VERIFY_CMD = "KEY_PIN_VERIFY_CMD";
	String KEY_PIN_CHANGE_CMD = "KEY_PIN_CHANGE_CMD";
	String KEY_PIN_INIT_CMD = "KEY_PIN_INIT_CMD";
	
	String KEY_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH = "KEY_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH";
	String DEFAULT_VALUE_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH = "false";
	
	String KEY_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH = "KEY_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH";
	String DEFAULT_VALUE_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH = "false";
}
