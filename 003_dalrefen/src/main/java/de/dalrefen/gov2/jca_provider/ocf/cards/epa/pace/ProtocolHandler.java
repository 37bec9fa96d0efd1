package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The mapping and key agreement steps of PACE (general or integrated mapping); the steps are
 * called in order: initiateMapping, generateEphemeralKey, generateSharedSecret, buildStructure.
 */
public interface ProtocolHandler {

	/**
	 * @return the mapping data to send to the card
	 */
	public byte[] initiateMapping() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException,
			IllegalArgumentException, NoSuchProviderException;

	/**
	 * Maps the domain parameters with the card's mapping data and the nonce and creates the own
	 * ephemeral key pair on them.
	 * 
	 * @return the own ephemeral public key to send to the card
	 */
	public byte[] generateEphemeralKey(byte[] cardMappingData, byte[] nonce) throws IllegalArgumentException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchProviderException, InvalidKeySpecException, IOException;

	/**
	 * @return the shared secret of the own ephemeral private key and the card's ephemeral public key
	 */
	public byte[] generateSharedSecret(byte[] cardKey) throws IllegalArgumentException, InvalidKeySpecException,
			NoSuchAlgorithmException, NoSuchProviderException, IOException;

	/**
	 * @return the public key data object over which the authentication token is computed
	 */
	public byte[] buildStructure(byte[] data, boolean encrypted) throws IllegalArgumentException, IOException,
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;

	public byte[] getCompressedCardEphemeralPublicKey() throws IllegalStateException;
}
