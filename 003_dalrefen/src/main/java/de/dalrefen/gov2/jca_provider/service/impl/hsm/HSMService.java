package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.service.Service;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

/**
 * Interface to the Hardware Security Module (HSM).
 *
 */
public interface HSMService extends Service {
	
	/**
	 * Interface constants are implicitly public static final, and their values only have to differ
	 * within each group. Values repeat across groups: 2 is UTIMACO_EID_HSM,
	 * LOGIN_TYPE_RSA_SIGNATURE and SESSION_TYPE_KEY_MANAGER alike. An int alone therefore does not
	 * tell which group it belongs to. Keep each group's values distinct when adding entries.
	 */
	public static final int NO_HSM 				  = 1;
	/**
	 * This must differ from NO_HSM, because the two identify different HSM kinds.
	 */
	public static final int UTIMACO_EID_HSM 	  = 2;
	
	/** Login type using HMAC protocol for authentication. */
	public final static int LOGIN_TYPE_HMAC = 1;
	/** Login type using RSA signature for authentication. */
	public final static int LOGIN_TYPE_RSA_SIGNATURE = 2;
	
	/** Session type for managing keys. */
	public final static int SESSION_TYPE_KEY_MANAGER = 2;
	/** Session type for using keys. */
	public final static int SESSION_TYPE_USER = 3;
	
	
	/**
	 * Generates a key pair.
	 * 
	 * @param algorithmName
	 *            the name of the algorithm
	 * @param algorithmParameterSpec
	 *            domain parameters for an elliptic curve in
	 *            org.bouncycastle.jce.spec format
	 * @param alias
	 *            the alias for the new key pair
	 * @param exportable
	 *            <code>true</code> if key is exportable, <code>false</code>
	 *            otherwise
	 * @return the generated key pair
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IllegalArgumentException
	 *             if the alias contains not ASCII printable characters or if
	 *             the alias is too long
	 * @throws HSMException
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters do not fit the used HSM library
	 * @throws IllegalStateException
	 *             in case this {@code Service} has not been initialized
	 */
	public KeyPair generateKeyPair(String algorithmName, AlgorithmParameterSpec algorithmParameterSpec,
			String alias, boolean exportable) throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
			IllegalArgumentException, HSMException, InvalidAlgorithmParameterException, IllegalStateException;

	/**
	 * Signs data with the HSM. The method computes a digest for the data and
	 * signs the digest.
	 * 
	 * @param alias
	 *            the alias for accessing the key
	 * @param algorithmOID
	 *            the algorithm used for signing
	 * @param data
	 *            the data to sign
	 * @return the signature
	 * @throws IllegalArgumentException
	 *             if the alias contains not ASCII printable characters or if
	 *             the alias is too long
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws InvalidKeySpecException
	 * @throws HSMException
	 * @throws IllegalStateException
	 *             in case this {@code Service} has not been initialized
	 */
	public byte[] sign(String alias, OID algorithmOID, byte[] data) throws IllegalArgumentException,
				NoSuchAlgorithmException, NoSuchProviderException, IOException, UnrecoverableKeyException,
				KeyStoreException, CertificateException, InvalidKeyException, SignatureException, InvalidKeySpecException,
				HSMException, IllegalStateException;
	
	/**
	 * Returns the key parameter spec for the key with the given alias
	 * @param alias the alias for the key in the HSM
	 * @return the AlgorithmParameterSpec for EC keys
	 * @throws HSMException
	 * @throws IllegalArgumentException if the alias contains not ASCII printable characters or if the alias is too long
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IllegalStateException in case this {@code Service} has not been initialized
	 */
	public AlgorithmParameterSpec getParameterSpec(String alias) throws HSMException, IllegalArgumentException,
			IOException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, IllegalStateException;
	
	/**
	 * Returns the list of aliases of all currently known keys from the HSM.
	 * @return the list of aliases
	 * @throws HSMException
	 * @throws IOException
	 * @throws IllegalStateException in case this {@code Service} has not been initialized
	 */
	public List<String> getAliases() throws HSMException, IOException, IllegalStateException;
	
	/**
	 * Deletes a key in the HSM if it exists.
	 * 
	 * @param alias
	 *            the alias of the key
	 * @throws IllegalArgumentException
	 *             if the alias contains not ASCII printable characters or if
	 *             the alias is too long
	 * @throws IOException
	 * @throws HSMException
	 * @throws IllegalStateException
	 *             in case this {@code Service} has not been initialized
	 */
	public void deleteKey(String alias) throws IllegalArgumentException, IOException, HSMException, IllegalStateException;


	/**
	 * Deactivates a key, so the HSM will not use the key anymore if it exists.
	 * 
	 * @param alias
	 *            the alias of the key
	 * @throws IllegalArgumentException
	 *             if the alias contains not ASCII printable characters or if
	 *             the alias is too long
	 * @throws IOException
	 * @throws HSMException
	 * @throws IllegalStateException
	 *             in case this {@code Service} has not been initialized
	 */
	public void deactivateKey(String alias) throws IllegalArgumentException, IOException, HSMException, IllegalStateException;


	/**
	 * Checks whether a key exists in the HSM.
	 * 
	 * @param alias
	 *            the alias for the key to check
	 * @return <code>true</code> if the key exists
	 * @throws IllegalArgumentException
	 *             if the alias contains not ASCII printable characters or if
	 *             the alias is too long
	 * @throws IOException
	 * @throws HSMException
	 * @throws IllegalStateException in case this {@code Service} has not been initialized
	 */
	public boolean containsKey(String alias) throws IllegalArgumentException, IOException, HSMException, IllegalStateException;


	/**
	 * Initializes the HSMService.
	 * 
	 * @param config
	 *            the configuration of the service
	 * @throws IllegalArgumentException if <code>config</code> is invalid
	 * @throws HSMException in case the service could not be initialized
	 * @throws IOException thrown in case of an IO exception
	 */
	public void init(HSMConfiguration config) throws IllegalArgumentException, HSMException, IOException;

	/**
	 * Will log out from the HSM
	 * 
	 * @throws HSMException
	 * @throws IOException
	 * @throws IllegalStateException in case this {@code Service} has not been initialized
	 */
	public void logout() throws HSMException, IOException, IllegalStateException;
	
	/**
	 * Checks whether the HSM is alive.
	 * 
	 * @return true, if the HSM is alive
	 * @throws HSMException
	 * @throws IOException
	 */
	public boolean isAlive() throws HSMException, IOException; 
}
