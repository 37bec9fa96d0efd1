/*
 * Message codes that all components share. createMessage uses the constant's name as the code, so
 * renaming a constant changes the bundle key its text is looked up under.
 */
package de.dalrefen.gov2.server.constants.admin;

/**
 * Message codes shared by all components.
 */
public enum GlobalManagementCodes {
	OK,
	NO_MESSAGE,
	INTERNAL_ERROR,
	NO_CONNECTION,
	EC_ALREADYINTHATSTATE,
	EC_MUSTBEOFFLINETOWARMUP,
	EC_MUSTBECONFIGURED,
	EC_CONFIGURATIONDATANOTFOUND,
	EC_ELEMENT_EXIST,
	EC_INVALIDCONFIGURATIONDATA,
	EC_INVALIDCONFIGVALUE,
	EC_INVALIDPKCS12DATA,
	EC_INVALIDVALUE,
	EC_INVALIDVALUE_WITH_NAME,
	EC_MISSINGCONFIGVALUE,
	EC_UNEXPECTED_ERROR,
	EC_WRONGPIN;

	public ManagementMessage createMessage(final String... params) {
		return new ManagementMessage(name(), params);
	}
}
