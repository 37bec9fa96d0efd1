package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Simulator of the service interface to the Utimaco HSM: keys are generated, kept (in memory,
 * one store for the whole simulated HSM), used and deleted in software with BouncyCastle.
 *
 */
public class HSMUtimacoSimulatorService implements HSMService {

	/** The keys of the simulated HSM by alias. */
	private static final Map<String, PrivateKey> KEYS = new LinkedHashMap<String, PrivateKey>();

	/** The domain parameters stored with an alias. */
	private static final Map<String, AlgorithmParameterSpec> PARAMETERS = new HashMap<String, AlgorithmParameterSpec>();

	/** Signature algorithms of the terminal authentication OIDs (BouncyCastle names). */
	private static final Map<String, String> SIGNATURE_ALGORITHMS = new HashMap<String, String>();

	static {
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_RSA_v1_5_SHA_1.getOIDString(), "SHA1withRSA");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_RSA_v1_5_SHA_256.getOIDString(), "SHA256withRSA");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_RSA_PSS_SHA_1.getOIDString(), "SHA1withRSAandMGF1");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_RSA_PSS_SHA_256.getOIDString(), "SHA256withRSAandMGF1");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_ECDSA_SHA_1.getOIDString(), "SHA1withPLAIN-ECDSA");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_ECDSA_SHA_224.getOIDString(), "SHA224withPLAIN-ECDSA");
		SIGNATURE_ALGORITHMS.put(OIDConstants.OID_TA_ECDSA_SHA_256.getOIDString(), "SHA256withPLAIN-ECDSA");
	}

	/**
	 * Generates a key pair and keeps its private key under the alias. An alias in use is replaced
	 * only if replace is true.
	 */
	@Override
	public KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec, String alias,
			boolean replace) throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
			IllegalArgumentException, HSMException, InvalidAlgorithmParameterException {
		checkAlias(alias);
		synchronized (KEYS) {
			if (KEYS.containsKey(alias) && !replace) {
				throw new HSMException("key already exists: " + alias);
			}
			final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "BC");
			if (spec != null) {
				generator.initialize(spec);
			}
			final KeyPair keyPair = generator.generateKeyPair();
			KEYS.put(alias, keyPair.getPrivate());
			if (spec != null) {
				PARAMETERS.put(alias, spec);
			} else {
				PARAMETERS.remove(alias);
			}
			return keyPair;
		}
	}

	/**
	 * Signs the data with the key of the alias, the hash and signature scheme given by the OID
	 * (terminal authentication OIDs; other signature OIDs as BouncyCastle knows them).
	 */
	@Override
	public byte[] sign(String alias, OID sigAlgOID, byte[] data)
			throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, IOException,
			UnrecoverableKeyException, KeyStoreException, CertificateException, InvalidKeyException, SignatureException,
			InvalidKeySpecException, HSMException {
		checkAlias(alias);
		if (sigAlgOID == null || data == null) {
			throw new IllegalArgumentException("signature algorithm and data expected");
		}
		final PrivateKey key = getKey(alias);
		final String oid = sigAlgOID.getOIDString();
		final String algorithm = SIGNATURE_ALGORITHMS.containsKey(oid) ? SIGNATURE_ALGORITHMS.get(oid) : oid;
		final Signature signature = Signature.getInstance(algorithm, "BC");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	@Override
	public AlgorithmParameterSpec getParameterSpec(String alias)
			throws HSMException, IllegalArgumentException, IOException, InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException {
		checkAlias(alias);
		synchronized (KEYS) {
			if (PARAMETERS.containsKey(alias)) {
				return PARAMETERS.get(alias);
			}
			final PrivateKey key = getKey(alias);
			return key instanceof ECKey ? ((ECKey) key).getParams() : null;
		}
	}

	@Override
	public List<String> getAliases() throws HSMException {
		synchronized (KEYS) {
			return new ArrayList<String>(KEYS.keySet());
		}
	}

	@Override
	public void deleteKey(String alias) throws IllegalArgumentException, IOException, HSMException {
		checkAlias(alias);
		synchronized (KEYS) {
			KEYS.remove(alias);
			PARAMETERS.remove(alias);
		}
	}

	@Override
	public boolean containsKey(String alias) throws IllegalArgumentException, IOException, HSMException {
		checkAlias(alias);
		synchronized (KEYS) {
			return KEYS.containsKey(alias);
		}
	}

	/**
	 * addKey, addDomainParameters, login and startSession are declared only on this class, not on
	 * HSMService. HSMKeyTool casts to this class to reach addKey.
	 */
	public void addKey(final PrivateKey key, final String alias) throws IllegalArgumentException, HSMException, IOException {
		checkAlias(alias);
		if (key == null) {
			throw new IllegalArgumentException("key expected but null");
		}
		synchronized (KEYS) {
			if (KEYS.put(alias, key) != null) {
				PARAMETERS.remove(alias);
			}
		}
	}
	
	
	public void addDomainParameters(ECParameterSpec params, String alias) throws IllegalArgumentException, HSMException, IOException {
		checkAlias(alias);
		if (params == null) {
			throw new IllegalArgumentException("domain parameters expected but null");
		}
		synchronized (KEYS) {
			PARAMETERS.put(alias, params);
		}
	}
	
	public void login(final int sessionType, final int loginType, final String user, final String secret, 
			final String filename) throws IllegalArgumentException, HSMException, IOException{
		// the simulated HSM has no users, every login is accepted
	}
	
	public void startSession(final int sessionType) throws IllegalArgumentException, IOException, HSMException{		
		// the simulated HSM has no sessions
	}
	
	/**
	 * The simulator keeps no activation state, so a deactivated key is removed.
	 */
	@Override
	public void deactivateKey(String alias) throws IllegalArgumentException, IOException, HSMException {
		deleteKey(alias);
	}

	@Override
	public void init(HSMConfiguration config) throws IllegalArgumentException {
	}

	/**
	 * The simulated HSM is always reachable.
	 */
	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public void logout() {
		// the simulated HSM has no sessions
	}

	private static void checkAlias(String alias) {
		if (alias == null || alias.length() == 0) {
			throw new IllegalArgumentException("alias expected");
		}
	}

	private static PrivateKey getKey(String alias) throws HSMException {
		synchronized (KEYS) {
			final PrivateKey key = KEYS.get(alias);
			if (key == null) {
				throw new HSMException("no key: " + alias);
			}
			return key;
		}
	}

}
