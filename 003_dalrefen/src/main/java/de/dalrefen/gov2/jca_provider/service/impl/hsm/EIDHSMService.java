/*
 * Wraps an HSM reached through the eID client library as an HSMService that generates, lists,
 * deactivates, deletes and signs with keys kept on the device. Each key is addressed by the
 * configured prefix plus the caller's alias, together with the configured entity. init must run
 * first: it opens two connections to the configured host and prepares the key-manager logins on
 * one and the user logins on the other, then starts each session. The key-manager session serves
 * key management and listing, while the user session serves signing and part of the liveness
 * probe. A non-null config marks the service as initialized, and logout clears it; client-library
 * errors surface as HSMException.
 */
package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import CryptoServerAPI.CryptoServerException;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.DigestUtil;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;

import eID.ECDSAPublicKey;
import eID.EID;
import eID.KeyAttributes;
import eID.MechParams;
import eID.RSAKeyComponents;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class EIDHSMService implements HSMService {

	/**
	 * Set by init and cleared by logout; the methods that check it throw IllegalStateException
	 * while it is null.
	 */
	private HSMConfiguration config = null;

	private EID keyManagerSession = null;
	private EID userSession = null;

	/**
	 * Created lazily by getInstance, so every caller shares one config and one pair of sessions.
	 */
	private static EIDHSMService SINGLETON = null;

	private EIDHSMService() {

	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized EIDHSMService getInstance() {

		if (SINGLETON == null) {
			SINGLETON = new EIDHSMService();
		}

		return SINGLETON;
	}

	@Override
	public boolean containsKey(String alias) throws IllegalArgumentException, IOException, HSMException,
			IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(alias, "alias");

		// Fetches the whole alias list from the key-manager session and searches it; a null list
		// from the HSM counts as "not present".
		List<String> aliases = getAliases();
		return aliases != null && aliases.contains(alias);
	}

	@Override
	public void deleteKey(String alias) throws IllegalArgumentException, IOException, HSMException,
			IllegalStateException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(alias, "alias");

		// Only a key that exists is deleted.
		if (!containsKey(alias)) {
			return;
		}

		try {

			KeyAttributes ka = new KeyAttributes();

			// The HSM-side name is the prefix plus the alias, e.g. prefix "eid_" and alias "k1"
			// give "eid_k1".
			ka.setName(config.getHsmKeyPrefix() + alias);
			ka.setEntity(config.getHsmKeyEntity());

			keyManagerSession.deleteKey(ka);

		} catch (CryptoServerException e) {

			throw new HSMException(e);
		}
	}

	@Override
	public void deactivateKey(String alias) throws IllegalArgumentException, IOException, HSMException,
			IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(alias, "alias");

		// Only a key that exists is deactivated.
		if (!containsKey(alias)) {
			return;
		}

		KeyAttributes ka = new KeyAttributes();

		ka.setName(config.getHsmKeyPrefix() + alias);
		ka.setEntity(config.getHsmKeyEntity());
		// state 0: key deactivated
		ka.setState(0);

		try {
			keyManagerSession.changeKeyState(ka);
		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}
	}

	@Override
	public KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec, String alias, boolean replace)
			throws IOException, NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException,
			HSMException, InvalidAlgorithmParameterException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(algorithm, "key algorithm");
		AssertUtil.notNull(spec, "algorithm parameters");
		AssertUtil.notNullOrEmpty(alias, "alias of new key");

		// With replace true an existing key is deleted before anything else is checked; with
		// replace false the call fails instead.
		if (containsKey(alias)) {

			if (!replace) {
				throw new IllegalArgumentException("key with requested alias (" + alias
						+ ") already existing, replacing not permitted");
			} else {
				deleteKey(alias);
			}
		}

		// HSM algorithm ids: 4 = EC, 3 = RSA
		int algo;

		// Runs after the replace step, so with replace true an existing key is already deleted
		// when an unknown algorithm name is rejected here.
		if (algorithm.equals("EC") || algorithm.equals("ECDSA")) {
			algo = 4;
		} else if (algorithm.equals("RSA")) {
			algo = 3;
		} else {
			throw new IllegalArgumentException("unsupported algorithm requested");
		}

		PublicKey pk = null;

		try {

			KeyAttributes ka = new KeyAttributes();

			ka.setName(config.getHsmKeyPrefix() + alias);
			ka.setEntity(config.getHsmKeyEntity());
			ka.setAlgo(algo);
			// Expiry is today plus the configured validity in days, as computed by getExpDate.
			ka.setDateExp(getExpDate());

			if (config.isHsmKeysExportable()) {
				ka.setExport(1);
			} else {
				ka.setExport(0);
			}

			if (algo == 4) {

				// The cast requires the BouncyCastle ECParameterSpec; any other spec type fails
				// with ClassCastException. The curve goes to the HSM as encoded X9 parameters with
				// an uncompressed generator point.
				ECParameterSpec ecSpec = (ECParameterSpec) spec;

				ka.setECCurve(new X9ECParameters(ecSpec.getCurve(), new X9ECPoint(ecSpec.getG(), false), ecSpec
						.getN(), ecSpec.getH()).getEncoded());

			} else {

				// Only the key size is passed to the HSM; the public exponent in the spec is not
				// used.
				RSAKeyGenParameterSpec rsaSpec = (RSAKeyGenParameterSpec) spec;
				ka.setSize(rsaSpec.getKeysize());
			}

			keyManagerSession.generateKey(ka);

			// state 1: key active
			ka.setState(1);
			// Activation follows generation; the public key is exported only afterwards.
			keyManagerSession.changeKeyState(ka);

			pk = keyManagerSession.exportPublicKey(ka);

		} catch (CryptoServerException e) {

			throw new HSMException(e);
		}

		PublicKey pkConverted = null;

		// The public key from the library is rebuilt through the BC provider, which must be
		// registered or KeyFactory.getInstance throws NoSuchProviderException.
		if (algo == 4) {

			ECDSAPublicKey hsmKey = (ECDSAPublicKey) pk;
			ECPublicKeySpec keySpec = new ECPublicKeySpec(hsmKey.getW(), hsmKey.getParams());

			try {
				pkConverted = KeyFactory.getInstance("EC", "BC").generatePublic(keySpec);

			} catch (InvalidKeySpecException e) {
				throw new HSMException(e);
			}
		} else {

			RSAKeyComponents hsmKey = (RSAKeyComponents) pk;
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(hsmKey.getModulus(), hsmKey.getPublicExponent());

			try {
				pkConverted = KeyFactory.getInstance("RSA", "BC").generatePublic(keySpec);
			} catch (InvalidKeySpecException e) {
				throw new HSMException(e);
			}
		}

		// The pair carries no private key; signing goes through sign with the same alias.
		return new KeyPair(pkConverted, null);
	}

	@Override
	public List<String> getAliases() throws HSMException, IOException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		List<KeyAttributes> kaList = null;
		try {
			// Listing uses the key-manager session, so containsKey and the delete, deactivate and
			// generate paths that call it all depend on that session.
			kaList = keyManagerSession.listKeys();
		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}

		if (kaList == null) {
			return null;
		}

		List<String> aliasList = new ArrayList<String>();

		for (KeyAttributes ka : kaList) {

			// keys with HSM algorithm id 1 are excluded from alias list
			if (ka.getAlgo() == 1) {
				continue;
			}

			String current = ka.getName();

			// Names without the prefix are returned unchanged. For example, with prefix "eid_",
			// "eid_k1" becomes "k1" and "other" stays "other"; with an empty prefix, every name is
			// unchanged.
			if (current.startsWith(config.getHsmKeyPrefix())) {
				current = current.substring(config.getHsmKeyPrefix().length());
			}

			aliasList.add(current);
		}

		return aliasList;
	}

	@Override
	public AlgorithmParameterSpec getParameterSpec(String alias) throws HSMException, IllegalArgumentException,
			IOException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(alias, "alias");

		try {

			KeyAttributes ka = new KeyAttributes();

			ka.setName(config.getHsmKeyPrefix() + alias);
			ka.setEntity(config.getHsmKeyEntity());

			// Any exported key that is not an ECDSAPublicKey is cast to RSAKeyComponents. For RSA,
			// the key size is the modulus bit length, e.g. a 2048-bit modulus yields keysize 2048
			// with the key's own public exponent.
			PublicKey pk = keyManagerSession.exportPublicKey(ka);

			if (ECDSAPublicKey.class.isInstance(pk)) {
				return ((ECDSAPublicKey) pk).getParams();
			} else {
				RSAKeyComponents rsaKey = (RSAKeyComponents) pk;
				return new RSAKeyGenParameterSpec(rsaKey.getModulus().bitLength(), rsaKey.getPublicExponent());
			}

		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}
	}

	// sessionType: 2 = key manager, 3 = user; loginType: 1 = HMAC, 2 = RSA signature
	private void login(int sessionType, int loginType, String user, String secret, String filename)
			throws IllegalArgumentException, HSMException, IOException {

		// This only prepares authentication on the chosen session; the session becomes usable once
		// startSession runs its key exchange.
		AssertUtil.notNullOrEmpty(user, "user name");

		EID session;

		if (sessionType == 2) {

			session = keyManagerSession;

		} else if (sessionType == 3) {

			session = userSession;

		} else {
			throw new IllegalArgumentException("unknown session type requested");
		}

		if (!(loginType == 1 || loginType == 2)) {
			throw new IllegalArgumentException("unknown login type");
		}

		// HMAC login needs the secret as its password, while RSA-signature login needs the key
		// file and passes the secret along, which may be null.
		if (loginType == 1 && (secret == null || secret.length() == 0)) {
			throw new IllegalArgumentException("password required when using HMAC login");
		} else if (loginType == 2 && (filename == null || filename.length() == 0)) {
			throw new IllegalArgumentException("key file required when using RSA signature login");
		}

		try {
			if (loginType == 1) {
				session.prepareAuthenticationHMAC(user, secret);
			} else if (loginType == 2) {
				session.prepareAuthenticationRSASign(user, filename, secret);
			}

		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}
	}

	@Override
	public byte[] sign(String alias, OID sigAlgOID, byte[] data) throws IllegalArgumentException,
			NoSuchAlgorithmException, NoSuchProviderException, IOException, UnrecoverableKeyException,
			KeyStoreException, CertificateException, InvalidKeyException, SignatureException, InvalidKeySpecException,
			HSMException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		AssertUtil.notNullOrEmpty(alias, "alias of key");
		AssertUtil.notNullOrEmpty(data, "data to be signed");
		AssertUtil.notNull(sigAlgOID, "OID of signature algorithm");

		// The digest is computed locally with the hash chosen from the signature OID, and only the
		// hash is sent to the HSM.
		MessageDigest md = DigestUtil.getDigestByOID(sigAlgOID);
		byte[] digested = md.digest(data);

		try {

			KeyAttributes ka = new KeyAttributes();

			ka.setName(config.getHsmKeyPrefix() + alias);
			ka.setEntity(config.getHsmKeyEntity());

			return userSession.sign(ka, digested, new MechParams(0));

		} catch (CryptoServerException e) {

			// on HSM error B0880004 fall back to the simulator service
			if (e.getMessage().contains("B0880004")) {

				// For the simulator fallback, the original data and OID are passed, not the
				// digest. If the fallback also fails, the original HSM error is thrown and the
				// fallback's exception is dropped.
				BOSHSMSimulatorService localService = ServiceRegistry.Util.getServiceRegistry().getService(
						BOSHSMSimulatorService.class);

				try {
					return localService.sign(alias, sigAlgOID, data);
				} catch (Exception innerEx) {
					throw new HSMException(e);
				}
			} else {
				throw new HSMException(e);
			}

		}
	}

	/**
	 * Called after all logins for that session type have been prepared. It negotiates a 2048-bit
	 * Diffie-Hellman session key, keeps the session alive and asks for it to end at shutdown.
	 */
	private void startSession(int sessionType) throws IllegalArgumentException, IOException, HSMException {

		EID session;

		if (sessionType == 2) {

			session = keyManagerSession;

		} else if (sessionType == 3) {

			session = userSession;

		} else {
			throw new IllegalArgumentException("unknown session type requested");
		}

		try {
			session.getSessionKeyDH(2048);
		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}

		session.keepSessionAlive();
		session.setEndSessionOnShutdown(true);
	}

	/**
	 * At least one of key file and password must be given. A key file selects RSA-signature login,
	 * with an empty password passed as null; otherwise HMAC login is used. For example, ("km",
	 * null, "pw") becomes HMAC with "pw", and ("km", "k.key", "") becomes RSA with a null secret.
	 */
	private void loginSingle(int sessionType, String userName, String keyFilePath, String password)
			throws IllegalArgumentException, HSMException, IOException {

		if (sessionType != 2 && sessionType != 3) {
			throw new IllegalArgumentException("unknown session type requested");
		}

		AssertUtil.notNullOrEmpty(userName, "user name");

		if (keyFilePath == null || keyFilePath.length() == 0) {
			AssertUtil.notNullOrEmpty(password, "password");
		}

		if (password == null || password.length() == 0) {
			AssertUtil.notNullOrEmpty(keyFilePath, "name of key file");
		}

		if (keyFilePath == null || "".equals(keyFilePath)) {
			login(sessionType, 1, userName, password, null);

		} else {
			login(sessionType, 2, userName, password == null || password.length() == 0 ? null
					: password, keyFilePath);
		}
	}

	/**
	 * Formats today plus hsmKeyValidity days as six digits (yyMMdd) in the default time zone.
	 */
	private String getExpDate() {

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, config.getHsmKeyValidity());

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

		return sdf.format(c.getTime());
	}

	@Override
	public void init(HSMConfiguration config) throws IllegalArgumentException, HSMException, IOException {

		AssertUtil.notNull(config, "configuration");

		// Config is assigned before connecting, so if a later connect or login throws, the
		// non-null config already counts as initialized.
		this.config = config;

		try {

			keyManagerSession = new EID(this.config.getHsmIP());
			userSession = new EID(this.config.getHsmIP());

		} catch (CryptoServerException e) {
			throw new HSMException(e);
		}

		// The HSMConfiguration constructor rejects a null keyManager1 and user1. All key-manager
		// logins are prepared before startSession(2), and the same holds for the user session.
		HSMCredentials km1 = config.getKeyManager1();

		loginSingle(2, km1.getLoginName(), km1.getKeyFilePath(), km1.getPassword());

		HSMCredentials km2 = config.getKeyManager2();

		if (km2 != null) {
			loginSingle(2, km2.getLoginName(), km2.getKeyFilePath(), km2.getPassword());
		}

		startSession(2);

		HSMCredentials user1 = config.getUser1();

		loginSingle(3, user1.getLoginName(), user1.getKeyFilePath(), user1.getPassword());

		HSMCredentials user2 = config.getUser2();

		if (user2 != null) {
			loginSingle(3, user2.getLoginName(), user2.getKeyFilePath(), user2.getPassword());
		}

		startSession(3);
	}

	@Override
	public boolean isAlive() {

		if (config == null) {
			return false;
		}

		try {

			// One random byte probes the user session and the alias listing probes the key-manager
			// session; any exception from either yields false.
			userSession.generateRandomBytes(1);
			getAliases();
			return true;

		} catch (Exception e) {

			return false;
		}

	}

	@Override
	public void logout() throws HSMException, IOException, IllegalStateException {

		if (config == null) {
			throw new IllegalStateException("HSM service not initialized");
		}

		// Config is cleared first, so the service counts as uninitialized even if ending a session
		// throws. If the key-manager calls throw, the user session is left open.
		config = null;

		try {

			keyManagerSession.endSession();
			keyManagerSession.logoff();

			userSession.endSession();
			userSession.logoff();

		} catch (CryptoServerException e) {

			throw new HSMException(e);
		}
	}
}
