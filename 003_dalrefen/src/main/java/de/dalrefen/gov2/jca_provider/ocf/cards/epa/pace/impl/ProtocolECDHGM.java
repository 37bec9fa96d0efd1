package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyHandlerEC;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Protocol handler for PACE using Generic Mapping with ECDH.
 */
public class ProtocolECDHGM implements ProtocolHandler {

	private SecurityInfos.GeneralDomainParameterInfo domParamInfo = null;
	private OID oid = null;
	private int paceVersion = 2;
	/** Key handler for common operations. */
	protected KeyHandlerEC kh = null;
	/** Logger instance. */
	protected Log log;
	/** Own ephemeral key pair. */
	protected KeyPair ecKeyPair = null;
	/** Own public key. */
	protected JCEECPublicKey ownPublicKey = null;
	/** Public key received from card. */
	protected JCEECPublicKey cardPublicKey = null;
	/** New base point for generating the ephemeral key pair. */
	protected ECPoint newBasePoint = null;
	
	/**
	 * Instantiates a new ECDH Generic Mapping protocol handler.
	 * 
	 * @param domainParams Domain parameters -> {@link SecurityInfos.GeneralDomainParameterInfo}
	 * @param oid PACE OID
	 * @param paceVersion PACE version
	 * @throws IllegalArgumentException if parameters null or version unknown
	 */
	public ProtocolECDHGM(SecurityInfos.GeneralDomainParameterInfo domainParams, OID oid, int paceVersion) throws IllegalArgumentException {
		AssertUtil.notNull(domainParams, "domain parameters");
		AssertUtil.notNull(oid, "OID");
		// Only PACE versions 1 and 2 are accepted. Version 1 changes how buildStructure encodes
		// the public key.
		if ((paceVersion < 1) || (paceVersion > 2)) {
			throw new IllegalArgumentException("unknown PACE version: " + paceVersion);
		}
		this.domParamInfo = domainParams;
		this.oid = oid;
		this.paceVersion = paceVersion;		
		this.log = LogFactory.getLog(ProtocolECDHGM.class);
		this.kh = new KeyHandlerEC();
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#buildStructure(byte[], boolean)
	 */
	@Override
	public byte[] buildStructure(byte[] data, boolean encrypted) throws IllegalArgumentException, IOException,
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
		// Encrypted card data carries four leading bytes that are not part of the key encoding, so
		// they are dropped before decoding.
		if (encrypted) {
			// skip the first four bytes of data from the card
			data = ByteUtil.subbytes(data, 4);
		}
		// The key is decoded with the domain parameters of the current own key. After
		// generateEphemeralKey, these are the mapped parameters with the new base point.
		PublicKey pubKey = kh.generateKeyFromBytes(ownPublicKey.getParameters(), data);
		// The last argument is true only for PACE version 1.
		return kh.convertPublicKey(pubKey, oid, (this.paceVersion == 1));
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#generateEphemeralKey(byte[], byte[])
	 */
	@Override
	public byte[] generateEphemeralKey(byte[] cardMappingData, byte[] nonce) throws IllegalArgumentException, 
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, 
			IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeySpecException, IOException {		
		// Null and empty inputs are both rejected before any key material is touched.
		if ((cardMappingData == null) || (cardMappingData.length == 0)
				|| (nonce == null) || (nonce.length == 0)) {
			throw new IllegalArgumentException("null or empty data / nonce not permitted");
		}
		
		// Step 3.1: calculate shared point H from own private key and the card's mapping key (mapping)
		log.debug("perform mapping (step 3.1)");
		// The card's mapping key is held in a local variable. The cardPublicKey field is set only
		// by generateSharedSecret.
		JCEECPublicKey cardPublicKey = (JCEECPublicKey) kh.generateKeyFromBytes(domParamInfo, cardMappingData);		
		// This needs ecKeyPair from initiateMapping, so initiateMapping must run first.
		ECPoint H = kh.calcSharedSecret((JCEECPrivateKey) ecKeyPair.getPrivate(), cardPublicKey);
		// Step 3.2: Calculate the new domain parameters with the given generator H 
		log.debug("generate new domain parameters (step 3.2)");
		ECPoint g = ownPublicKey.getParameters().getG();
		// BigInteger(byte[]) reads two's complement. Without a leading zero byte, a nonce starting
		// with 0x80 would be negative: {0x80} gives -128, while {0x00,0x80} gives 128.
		BigInteger s = new BigInteger(ByteUtil.addLeadingZero(nonce));
		// The mapped generator is G~ = H + s*G.
		newBasePoint = H.add(g.multiply(s));
		// Step 3.3. Generate an ephemeral key pair
		log.debug("generate ephemeral key pair (step 3.3)");
		// Curve, order n and cofactor h stay the same; only the generator is replaced.
		ECParameterSpec newParams = new ECParameterSpec(ownPublicKey.getParameters().getCurve(), 
				newBasePoint, 
				ownPublicKey.getParameters().getN(), 
				ownPublicKey.getParameters().getH()); 
		// This overwrites the mapping key pair. Later steps use the ephemeral pair generated on
		// G~.
		ecKeyPair = kh.generateKeyPair(newParams);
		ownPublicKey = (JCEECPublicKey) ecKeyPair.getPublic();
        // Uncompressed point encoding, with both X and Y coordinates.
        return ownPublicKey.getQ().getEncoded(false);
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#generateSharedSecret(byte[])
	 */
	@Override
	public byte[] generateSharedSecret(byte[] cardKey) throws IllegalArgumentException, 
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
		if ((cardKey == null) || (cardKey.length == 0)) {
			throw new IllegalArgumentException("null or empty data not permitted");
		}
		
		// The card key must lie on the mapped parameters, so this must run after
		// generateEphemeralKey. Storing it in the field is what enables
		// getCompressedCardEphemeralPublicKey.
		cardPublicKey = (JCEECPublicKey) kh.generateKeyFromBytes(ownPublicKey.getParameters(), cardKey);
        return kh.agreeSharedSecret(ecKeyPair.getPrivate(), cardPublicKey);
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#initiateMapping()
	 */
	@Override
	public byte[] initiateMapping() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
			IOException, IllegalArgumentException, NoSuchProviderException {
		// create own key pair
		ecKeyPair = kh.generateKeyPair(domParamInfo);
		// ownPublicKey supplies the domain parameters for every later step.
		ownPublicKey = (JCEECPublicKey) ecKeyPair.getPublic();
		return kh.ephemeralKeyBytes(ownPublicKey);
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler#getCompressedCardEphemeralPublicKey()
	 */
	@Override
	public byte[] getCompressedCardEphemeralPublicKey() throws IllegalStateException {
		// Throws until generateSharedSecret has decoded the card's ephemeral key.
		if (cardPublicKey == null) {
			throw new IllegalStateException("ephemeral public key of card not yet present");
		}
		return kh.compressKey(cardPublicKey);
	}

}
