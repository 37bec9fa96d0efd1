package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.asn1.OID;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Simulator stub of the service interface to the Utimaco HSM.
 *
 */
public class HSMUtimacoSimulatorService implements HSMService {

	
	/**
	 * Every method of this class has an empty body or returns a fixed value. No key is ever
	 * created, stored or read.
	 */
	@Override
	public KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec, String alias,
			boolean replace) throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
			IllegalArgumentException, HSMException, InvalidAlgorithmParameterException {
		// Always returns null, never a key pair.
		return null;
	}

	@Override
	public byte[] sign(String alias, OID sigAlgOID, byte[] data)
			throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException, IOException,
			UnrecoverableKeyException, KeyStoreException, CertificateException, InvalidKeyException, SignatureException,
			InvalidKeySpecException, HSMException {
		return null;
	}

	@Override
	public AlgorithmParameterSpec getParameterSpec(String alias)
			throws HSMException, IllegalArgumentException, IOException, InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException {
		return null;
	}

	@Override
	public List<String> getAliases() throws HSMException {
		// Returns null, not an empty list.
		return null;
	}

	@Override
	public void deleteKey(String alias) throws IllegalArgumentException, IOException, HSMException {
	}

	@Override
	public boolean containsKey(String alias) throws IllegalArgumentException, IOException, HSMException {
		return false;
	}

	/**
	 * addKey, addDomainParameters, login and startSession are declared only on this class, not on
	 * HSMService. HSMKeyTool casts to this class to reach addKey.
	 */
	public void addKey(final PrivateKey key, final String alias) throws IllegalArgumentException, HSMException, IOException {
		
	}
	
	
	public void addDomainParameters(ECParameterSpec params, String alias) throws IllegalArgumentException, HSMException, IOException {
	}
	
	public void login(final int sessionType, final int loginType, final String user, final String secret, 
			final String filename) throws IllegalArgumentException, HSMException, IOException{
		
	}
	
	public void startSession(final int sessionType) throws IllegalArgumentException, IOException, HSMException{		
		
	}
	
	@Override
	public void deactivateKey(String alias) throws IllegalArgumentException, IOException, HSMException {
	}

	@Override
	public void init(HSMConfiguration config) throws IllegalArgumentException {
	}

	@Override
	public boolean isAlive() {
		// Always reports the HSM as not alive.
		return false;
	}

	@Override
	public void logout() {
	}

}
