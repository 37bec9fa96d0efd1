package de.dalrefen.gov2.server.admin.configuration;

/**
 * This enum provides keys with an unique name for each component that wants to
 * store or retrieve its configuration.
 * 
 */
public enum ComponentKey {

	/*
	 * OnlineServices server
	 */
	OS_BACKEND,
	/**
	 * Each constant gets its own listener set in AbstractConfigurationStore, whose map is sized
	 * from values().length, so adding a constant needs no change there.
	 */
	OS_MANAGER,
	OS_ROLES,

	/*
	 * Citizen-Server
	 */
	CS_GENERALVERSION,
	CS_CERTVALIDATOR,
	CS_DIRECTORYSERVICE,
	CS_CERTS,
	CS_INTERNALTIMESTAMP,
	CS_OPERATIONIDS,
	CS_PROCESSCARD,
	CS_SECURITYIDS,
	CS_SYSTEMIDS,
	CS_EXTERNALTIMESTAMPS,
	CS_TOKENS,
	CS_ECARDSERVICE,
	
	/*
	 * All PostScemes
	 */
	NS,
	RE_STANDARD,
	RE_INDIVIDUAL ,


	/*
	 * Long Term Storage
	 */
	LTA_ARCHISAFE,
	LTA_ARCHISIG,
	LTA_STORAGE ,

	/*
	 * LTA frontend 
	 */	 
	LTA_FRONTEND,
	LTA_ADAPTERSERVICE,

	/*
	 * Identity Management
	 */
	IDM,

	/*
	 * OSCI 2 backend
	 */
	OSCI2,

	/*
	 * Gate Adapter 
	 */
	GATE,

	/*
	 * User administration 
	 */
	USER_ADMINISTRATION,

	/*
	 * Global configuration
	 */
	GLOBAL_CONFIGURATION,

	/*
	 * Test
	 */
	PERM_TEST,

	/*
	 * OSCI message administration
	 */
	PERM_OSCI_MESSAGES,

	/*
	 * Web admin WAM
	 */
	PERM_WEBADMIN,

	/*
	 * Account
	 */
	ACCOUNT
}
