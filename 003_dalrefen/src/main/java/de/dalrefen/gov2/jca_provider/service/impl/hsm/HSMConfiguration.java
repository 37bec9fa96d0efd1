package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.AssertUtil;

/**
 * Immutable settings for EIDHSMService: HSM address, key naming, key entity, key validity, export
 * flag, and the credentials for the two key-manager and two user logins.
 */
public class HSMConfiguration {

	/**
	 * Validity of new keys in days, added to the current date when the expiry date is computed.
	 */
	public static final int DEFAULT_KEY_VALIDITY = 60;
	public static final boolean HSM_KEYS_EXPORTABLE = true;
	public static final boolean HSM_KEYS_NOT_EXPORTABLE = false;

	private String hsmIP = null;
	/**
	 * Never null once constructed: a null prefix is stored as an empty string, so callers can
	 * concatenate it without checks.
	 */
	private String hsmKeyPrefix = "";
	private String hsmKeyEntity = null;
	private int hsmKeyValidity = DEFAULT_KEY_VALIDITY;
	private boolean hsmKeysExportable = HSM_KEYS_EXPORTABLE;

	/**
	 * The first key manager and first user are mandatory. The second of each may be null, and then
	 * init performs only one login for that session.
	 */
	private HSMCredentials keyManager1 = null;
	private HSMCredentials keyManager2 = null;
	private HSMCredentials user1 = null;
	private HSMCredentials user2 = null;

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * Sets HSM validity of new keys to {@value #DEFAULT_KEY_VALIDITY} days and
	 * allows export of generated keys by default. Does not require any
	 * credentials for second key manager and user.
	 * 
	 * Does not use any key alias prefix on HSM side.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param user1
	 *            credentials of first user
	 * @throws IllegalArgumentException
	 *             if not all parameters are provided or if key validity is not
	 *             positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyEntity, HSMCredentials keyManager1, HSMCredentials user1)
			throws IllegalArgumentException {

		// A null prefix here means no prefix; the main constructor turns it into an empty string.
		this(hsmIP, null, hsmKeyEntity, DEFAULT_KEY_VALIDITY, HSM_KEYS_EXPORTABLE, keyManager1, null, user1, null);
	}

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * Allows export of generated keys by default. Does not require any
	 * credentials for second key manager and user.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyPrefix
	 *            to be pre-pended each HSM key alias (can be null or empty in
	 *            order to disable prefix)
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param hsmKeyValidity
	 *            HSM validity of new keys in days (positive integer, > 0)
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param user1
	 *            credentials of first user
	 * @throws IllegalArgumentException
	 *             if not all mandatory parameters are provided or if key
	 *             validity is not positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyPrefix, String hsmKeyEntity, int hsmKeyValidity,
			HSMCredentials keyManager1, HSMCredentials user1) throws IllegalArgumentException {

		this(hsmIP, hsmKeyPrefix, hsmKeyEntity, hsmKeyValidity, HSM_KEYS_EXPORTABLE, keyManager1, null, user1, null);
	}

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * Does not require any credentials for second key manager and user.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyPrefix
	 *            to be pre-pended each HSM key alias (can be null or empty in
	 *            order to disable prefix)
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param hsmKeyValidity
	 *            HSM validity of new keys in days (positive integer, > 0)
	 * @param hsmKeysExportable
	 *            value set for export flag of newly generated keys
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param user1
	 *            credentials of first user
	 * @throws IllegalArgumentException
	 *             if not all mandatory parameters are provided or if key
	 *             validity is not positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyPrefix, String hsmKeyEntity, int hsmKeyValidity,
			boolean hsmKeysExportable, HSMCredentials keyManager1, HSMCredentials user1)
			throws IllegalArgumentException {

		this(hsmIP, hsmKeyPrefix, hsmKeyEntity, hsmKeyValidity, hsmKeysExportable, keyManager1, null, user1, null);
	}

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * Sets HSM validity of new keys to {@value #DEFAULT_KEY_VALIDITY} days and
	 * allows export of generated keys by default.
	 * 
	 * Does not use any key alias prefix on HSM side.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param keyManager2
	 *            credentials of second key manager
	 * @param user1
	 *            credentials of first user
	 * @param user2
	 *            credentials of second user
	 * @throws IllegalArgumentException
	 *             if not all parameters are provided or if key validity is not
	 *             positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyEntity, HSMCredentials keyManager1,
			HSMCredentials keyManager2, HSMCredentials user1, HSMCredentials user2) throws IllegalArgumentException {

		this(hsmIP, null, hsmKeyEntity, DEFAULT_KEY_VALIDITY, HSM_KEYS_EXPORTABLE, keyManager1, keyManager2, user1,
				user2);
	}

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * Allows export of generated keys by default.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyPrefix
	 *            to be pre-pended each HSM key alias (can be null or empty in
	 *            order to disable prefix)
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param hsmKeyValidity
	 *            HSM validity of new keys in days (positive integer, > 0)
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param keyManager2
	 *            credentials of second key manager, can be null
	 * @param user1
	 *            credentials of first user
	 * @param user2
	 *            credentials of second user, can be null
	 * @throws IllegalArgumentException
	 *             if not all mandatory parameters are provided or if key
	 *             validity is not positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyPrefix, String hsmKeyEntity, int hsmKeyValidity,
			HSMCredentials keyManager1, HSMCredentials keyManager2, HSMCredentials user1, HSMCredentials user2)
			throws IllegalArgumentException {

		this(hsmIP, hsmKeyPrefix, hsmKeyEntity, hsmKeyValidity, HSM_KEYS_EXPORTABLE, keyManager1, keyManager2,
				user1, user2);
	}

	/**
	 * Constructor of {@link HSMConfiguration} object.
	 * 
	 * @param hsmIP
	 *            IP (or hostname) to be used for HSM connection
	 * @param hsmKeyPrefix
	 *            to be pre-pended each HSM key alias (can be null or empty in
	 *            order to disable prefix)
	 * @param hsmKeyEntity
	 *            HSM user key entity to which all generated keys are assigned
	 * @param hsmKeyValidity
	 *            HSM validity of new keys in days (positive integer)
	 * @param hsmKeysExportable
	 *            set to true if newly generated keys shall be exportable
	 * @param keyManager1
	 *            credentials of first key manager
	 * @param keyManager2
	 *            credentials of second key manager, can be null
	 * @param user1
	 *            credentials of first user
	 * @param user2
	 *            credentials of second user, can be null
	 * @throws IllegalArgumentException
	 *             if not all mandatory parameters are provided or if key
	 *             validity is not positive integer (> 0)
	 */
	public HSMConfiguration(String hsmIP, String hsmKeyPrefix, String hsmKeyEntity, int hsmKeyValidity,
			boolean hsmKeysExportable, HSMCredentials keyManager1, HSMCredentials keyManager2, HSMCredentials user1,
			HSMCredentials user2) throws IllegalArgumentException {

		// All constructors end up here, so these checks apply to every configuration. An IP, key
		// entity, first key manager and first user are mandatory.
		AssertUtil.notNullOrEmpty(hsmIP, "HSM IP");
		AssertUtil.notNullOrEmpty(hsmKeyEntity, "key entity");
		AssertUtil.notNull(keyManager1, "first key manager credentials");
		AssertUtil.notNull(user1, "first user credentials");

		// Zero or negative validity would put the expiry date on or before the current date, so
		// only values of 1 or more are accepted.
		if (hsmKeyValidity < 1) {
			throw new IllegalArgumentException("key validity must be positive integer > 0");
		}

		this.hsmIP = hsmIP;
		// An empty prefix and a null prefix behave the same: key names on the HSM equal the plain
		// aliases.
		this.hsmKeyPrefix = hsmKeyPrefix == null ? "" : hsmKeyPrefix;
		this.hsmKeyEntity = hsmKeyEntity;
		this.hsmKeyValidity = hsmKeyValidity;
		this.hsmKeysExportable = hsmKeysExportable;
		this.keyManager1 = keyManager1;
		this.keyManager2 = keyManager2;
		this.user1 = user1;
		this.user2 = user2;
	}

	public String getHsmIP() {
		return hsmIP;
	}

	public String getHsmKeyPrefix() {
		return hsmKeyPrefix;
	}

	public String getHsmKeyEntity() {
		return hsmKeyEntity;
	}

	public int getHsmKeyValidity() {
		return hsmKeyValidity;
	}

	public HSMCredentials getKeyManager1() {
		return keyManager1;
	}

	public HSMCredentials getKeyManager2() {
		return keyManager2;
	}

	public HSMCredentials getUser1() {
		return user1;
	}

	public HSMCredentials getUser2() {
		return user2;
	}

	public boolean isHsmKeysExportable() {
		return hsmKeysExportable;
	}

}
