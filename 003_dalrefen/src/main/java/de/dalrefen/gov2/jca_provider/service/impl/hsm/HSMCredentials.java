package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.AssertUtil;

/**
 * Login data for one HSM user. The login mode follows from the fields: with no key file, HMAC with
 * the password is used; with a key file, RSA signature login is used.
 */
public class HSMCredentials {

	private String loginName = null;
	private String password = null;
	private String keyFilePath = null;

	/**
	 * Constructor of {@link HSMCredentials} object.
	 * 
	 * Credentials will be used with HSM in HMAC authentication mode.
	 * 
	 * @param loginName
	 *            name to be used during login
	 * @param password
	 *            password to be used during login
	 * @throws IllegalArgumentException
	 *             if no login name or no password provided
	 */
	public HSMCredentials(String loginName, String password) throws IllegalArgumentException {

		AssertUtil.notNullOrEmpty(loginName, "login name");
		AssertUtil.notNullOrEmpty(password, "password");

		this.loginName = loginName;
		this.password = password;
	}

	/**
	 * Constructor of {@link HSMCredentials} object.
	 * 
	 * Credentials will be used with HSM in RSA signature authentication mode.
	 * 
	 * @param loginName
	 *            name to be used during login
	 * @param keyFilePath
	 *            file with key used for signature login
	 * @param password
	 *            password to unlock key file (can be null if not needed)
	 * @throws IllegalArgumentException
	 *             if no login name or no key path provided
	 */
	public HSMCredentials(String loginName, String keyFilePath, String password) throws IllegalArgumentException {

		// In RSA mode the password is optional and may be null or empty; EIDHSMService then passes
		// null to unlock the key file.
		AssertUtil.notNullOrEmpty(loginName, "login name");
		AssertUtil.notNullOrEmpty(keyFilePath, "key file path");

		this.loginName = loginName;
		this.keyFilePath = keyFilePath;
		this.password = password;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}

	public String getKeyFilePath() {
		return keyFilePath;
	}

}
