package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.CryptoHandler;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Protocol handler for PACE using Integrated Mapping with ECDH.
 */
public class ProtocolECDHIM extends ProtocolECDHGM implements ProtocolHandler {

	private CryptoHandler crypto = null;
	/**
	 * Set by initiateMapping; generateEphemeralKey encrypts the nonce with it, so initiateMapping
	 * must run first.
	 */
	private SecretKey randomKey = null;
	
	/**
	 * Instantiates a new ECDH Integrated Mapping protocol handler.
	 * 
	 * @param domainParams Domain Parameters -> {@link SecurityInfos.PACEDomainParameterInfo}
	 * @param oid PACE OID
	 * @param crypto cryptography handler
	 * @param paceVersion PACE version
	 * @throws IllegalArgumentException if parameters null or version unknown
	 */
	public ProtocolECDHIM(SecurityInfos.PACEDomainParameterInfo domainParams, OID oid, CryptoHandler crypto, int paceVersion) throws IllegalArgumentException {
		// The superclass checks domain parameters, OID and PACE version before crypto is checked
		// here.
		super(domainParams, oid, paceVersion);
		if (crypto == null) {
			throw new IllegalArgumentException("null not permitted");
		}
		this.crypto = crypto;
		// Replaces the logger set by the superclass, so log output is attributed to this class.
		this.log = LogFactory.getLog(ProtocolECDHIM.class);
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#generateEphemeralKey(byte[], byte[])
	 */
	@Override
	public byte[] generateEphemeralKey(byte[] cardMappingData, byte[] nonce) throws IllegalArgumentException, 
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, 
			IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
		// Step 3.1: encrypt the nonce with the random key and map it to the new base point G~
		byte[] encNonce = crypto.encrypt(randomKey, nonce);
		newBasePoint = this.mapToCurvePoint(encNonce);
		
		// Step 3.2. Generate an ephemeral key pair
		ECParameterSpec newParams = new ECParameterSpec(ownPublicKey.getParameters().getCurve(), 
				newBasePoint, 
				ownPublicKey.getParameters().getN(), 
				ownPublicKey.getParameters().getH()); 
		// Overwrites any previous key pair; generateSharedSecret uses this pair.
		ecKeyPair = kh.generateKeyPair(newParams);
		ownPublicKey = (JCEECPublicKey) ecKeyPair.getPublic();
        // Uncompressed point encoding, with both X and Y coordinates.
        byte[] retVal = ownPublicKey.getQ().getEncoded(false);
        log.debug("Using G~ as new base point, generating ephemeral key pair - new ephemeral public point:\n" + HexUtil.dump(retVal));
        return retVal;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#initiateMapping()
	 */
	@Override
	public byte[] initiateMapping() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IOException {
		// create own random key and send to card
		randomKey = crypto.generateSecretKey();
		// The raw secret key bytes are returned for sending to the card.
		return randomKey.getEncoded();
	}

	/**
	 * Map a byte array (e.g. a nonce) into a point on a curve.
	 * The mapping is not implemented; <code>null</code> is always returned.
	 *  
	 * @param data Random data.
	 * @return always <code>null</code>
	 */
	private ECPoint mapToCurvePoint(byte[] data) throws IllegalArgumentException {
		return null;
	}
	
	
}
