/*
 * Runs PACE against a card. The constructor picks a cipher, a key derivation and a mapping handler
 * from the protocol OID: integrated mapping for the four IM OIDs, general mapping otherwise.
 * executePACE then passes data along one chain: the card's encrypted nonce is decrypted with a
 * password-derived key, then goes through the handler's mapping, ephemeral key and shared secret,
 * and ends in MAC and encryption keys and a token comparison. Within one run the handler is called
 * in a fixed order: initiateMapping, generateEphemeralKey, generateSharedSecret, buildStructure.
 * Keys and the card's key are handed out only after a run set success, while the retry count is
 * updated by every run that reaches the card.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.SMGovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.CryptoHandler;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.KeyDerivationHandler;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.Crypto3DES;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.CryptoAES;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyDerivation3DES;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyDerivationAES128;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyDerivationAES192;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyDerivationAES256;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.ProtocolHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PACE (TR-03110) with MRZ, CAN, PIN or PUK over the commands of a card service: MSE:Set AT,
 * then four chained General Authenticate steps (encrypted nonce, mapping, key agreement, mutual
 * authentication). On success the session keys for secure messaging are available.
 */
public class PACE {

	/** PACE password references (MSE:Set AT tag 83). */
	public static final String USE_MRZ_KEY = HexUtil.hexify((byte) 1);
	/**
	 * Each is the hex string of one byte. It is sent as the value of tag 83 and is compared with
	 * equals in executePACE and passwordName.
	 */
	public static final String USE_CAN_KEY = HexUtil.hexify((byte) 2);
	public static final String USE_PIN_KEY = HexUtil.hexify((byte) 3);
	public static final String USE_PUK_KEY = HexUtil.hexify((byte) 4);

	/**
	 * Request tags are hex strings for makeTag. Response tags are byte arrays for
	 * getChildElementsByDTagBytes.
	 */
	private static final byte[] ENCRYPTED_NONCE_TAG = { (byte) 0x80 };
	private static final String MAPPING_DATA_TO_CARD_TAG = "81";
	private static final byte[] MAPPING_DATA_FROM_CARD_TAG = { (byte) 0x82 };
	private static final String EPH_KEY_TO_CARD_TAG = "83";
	private static final byte[] EPH_KEY_FROM_CARD_TAG = { (byte) 0x84 };
	private static final String AUTH_TOKEN_TO_CARD_TAG = "85";
	private static final byte[] AUTH_TOKEN_FROM_CARD_TAG = { (byte) 0x86 };
	/**
	 * Optional tags in the last response; each one found adds its first element to carList.
	 */
	private static final byte[] CAR_TAG = { (byte) 0x87 };
	private static final byte[] CAR2_TAG = { (byte) 0x88 };

	private static final Log log = LogFactory.getLog(PACE.class);

	private final SMGovCS card;
	private final OID oid;
	private final Integer id;
	/**
	 * Set once in the constructor from the OID; integrated mapping also hands crypto to its
	 * handler.
	 */
	private CryptoHandler crypto = null;
	private KeyDerivationHandler kdh = null;
	private ProtocolHandler protocol = null;

	/**
	 * Stays -1 until a run reads the MSE:Set AT status, then follows the status words of each run.
	 */
	private int retryCount = -1;
	private boolean success = false;
	/**
	 * Written only when the card's token matches. A later failed run leaves old keys here, but the
	 * getters refuse them because success is reset.
	 */
	private SecretKey macKey = null;
	private SecretKey encKey = null;
	/**
	 * Replaced at the start of each run, so references from an earlier run never mix with new
	 * ones.
	 */
	private List<ASN1> carList = new ArrayList<ASN1>();

	/**
	 * @param card the card service whose commands carry the protocol
	 * @param domainParameters domain parameters of the card (EF.CardAccess or a standardized ID)
	 * @param oid PACE protocol OID
	 * @param version PACE version (1 or 2)
	 * @param id parameter ID announced to the card, or null
	 */
	public PACE(SMGovCS card, SecurityInfos.GeneralDomainParameterInfo domainParameters, OID oid, int version, Integer id)
			throws Exception {
		AssertUtil.notNull(card, "card");
		AssertUtil.notNull(domainParameters, "domain parameters");
		AssertUtil.notNull(oid, "OID");
		if (version < 1 || version > 2) {
			throw new IllegalArgumentException("unknown PACE version requested: " + version);
		}
		this.card = card;
		this.oid = oid;
		this.id = id;
		boolean integrated = oid.equals(OIDConstants.OID_PACE_ECDH_IM_3DES_CBC_CBC)
				|| oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_128)
				|| oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_192)
				|| oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_256);
		// GM and IM of the same strength share one crypto and key derivation pair: 3DES, or AES
		// with 128, 192 or 256 bit keys; any other OID throws.
		if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_3DES_CBC_CBC) || oid.equals(OIDConstants.OID_PACE_ECDH_IM_3DES_CBC_CBC)) {
			crypto = new Crypto3DES();
			kdh = new KeyDerivation3DES();
		} else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_128) || oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_128)) {
			crypto = new CryptoAES(128);
			kdh = new KeyDerivationAES128();
		} else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_192) || oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_192)) {
			crypto = new CryptoAES(192);
			kdh = new KeyDerivationAES192();
		} else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_256) || oid.equals(OIDConstants.OID_PACE_ECDH_IM_AES_CBC_CMAC_256)) {
			crypto = new CryptoAES(256);
			kdh = new KeyDerivationAES256();
		} else {
			throw new IllegalArgumentException("unsupported PACE protocol: " + oid);
		}
		if (integrated) {
			// Integrated mapping needs the card's PACE domain parameters and the crypto handler;
			// general mapping takes any general domain parameter info.
			if (!(domainParameters instanceof SecurityInfos.PACEDomainParameterInfo)) {
				throw new IllegalArgumentException("integrated mapping needs PACE domain parameters of the card");
			}
			protocol = new ProtocolECDHIM((SecurityInfos.PACEDomainParameterInfo) domainParameters, oid, crypto, version);
		} else {
			protocol = new ProtocolECDHGM(domainParameters, oid, version);
		}
	}

	/**
	 * Runs PACE.
	 * 
	 * @param secretChoice one of USE_MRZ_KEY, USE_CAN_KEY, USE_PIN_KEY, USE_PUK_KEY
	 * @param secret the password
	 * @param chatHex the encoded CHAT (7F4C) for an authentication terminal, or null
	 * @return whether the card's authentication token matched
	 * @throws RetryCounterExpiredException if the password is blocked
	 * @throws WrongPinException if the card rejected the password
	 */
	public synchronized boolean executePACE(String secretChoice, String secret, String chatHex) throws Exception {
		AssertUtil.notNull(secretChoice, "secret choice");
		AssertUtil.notNull(secret, "secret");
		// Reset before any command, so a run that throws or fails leaves the key getters throwing.
		success = false;
		carList = new ArrayList<ASN1>();

		// Data field: tag 80 holds the OID value and tag 83 the password reference, then comes the
		// CHAT as given, then tag 84 with the parameter ID when it is not null.
		String dataFieldString = EPAUtil.makeTag("80", HexUtil.hexify(oid.getValue())) + EPAUtil.makeTag("83", secretChoice)
				+ (chatHex != null ? chatHex : "") + (id != null ? EPAUtil.makeTag("84", HexUtil.hexify(id.intValue())) : "");
		CommandAPDU command = EPAUtil.commandFromString("0022C1A4", dataFieldString, EPAUtil.LENGTH_EXPECTED_NONE);
		ResponseAPDU response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "MSE:Set AT for PACE", command, response);
		// Any status other than 9000 or 63Cx throws here. A counter of 0 throws before any General
		// Authenticate is sent.
		retryCount = readRetryCounter(response);
		if (retryCount == 0) {
			throw new RetryCounterExpiredException(passwordName(secretChoice), response.sw(), "password is blocked, must be unblocked first");
		}

		// step 1: encrypted nonce
		command = EPAUtil.commandFromString("10860000", EPAUtil.makeTag("7C", ""), "00");
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Encrypted Nonce", command, response);
		EPAUtil.checkResponse(response, true);
		byte[] encryptedNonce = single(response, ENCRYPTED_NONCE_TAG, "nonce");

		// step 2: decrypt the nonce with the key derived from the password
		SecretKey k;
		// Any reference other than CAN, PIN or PUK, including MRZ, derives an MRZ key.
		if (USE_CAN_KEY.equals(secretChoice)) {
			k = kdh.deriveCANKey(secret);
		} else if (USE_PIN_KEY.equals(secretChoice)) {
			k = kdh.derivePINKey(secret);
		} else if (USE_PUK_KEY.equals(secretChoice)) {
			k = kdh.derivePUKKey(secret);
		} else {
			k = kdh.deriveMRZKey(secret);
		}
		byte[] nonce = crypto.decryptNonce(k, encryptedNonce);

		// step 3: mapping
		byte[] mappingData = protocol.initiateMapping();
		command = generalAuthenticate(MAPPING_DATA_TO_CARD_TAG, mappingData, true);
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Map Nonce", command, response);
		EPAUtil.checkResponse(response, true);
		byte[] ephemeralKey = protocol.generateEphemeralKey(single(response, MAPPING_DATA_FROM_CARD_TAG, "mapping data"), nonce);

		// step 4: key agreement
		command = generalAuthenticate(EPH_KEY_TO_CARD_TAG, ephemeralKey, true);
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Perform Key Agreement", command, response);
		EPAUtil.checkResponse(response, true);
		// The full response data is kept for buildStructure, while generateSharedSecret gets only
		// the tag 84 value.
		byte[] cardKeyResponse = response.data();
		byte[] sharedSecret = protocol.generateSharedSecret(single(response, EPH_KEY_FROM_CARD_TAG, "ephemeral key"));
		// The keys stay local until the token check passes, so a mismatch leaves the fields as
		// they were.
		SecretKey macKey = kdh.deriveMACKey(sharedSecret, null);
		SecretKey encKey = kdh.deriveEncKey(sharedSecret, null);

		// step 5: mutual authentication
		byte[] mac = crypto.mac(macKey, protocol.buildStructure(cardKeyResponse, true));
		command = generalAuthenticate(AUTH_TOKEN_TO_CARD_TAG, mac, false);
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Mutual Authentication", command, response);
		// 63Cx means a wrong password with x retries left; for example, 63C2 sets retryCount to 2
		// before WrongPinException is thrown. A 63 status without a C nibble throws without
		// updating the counter.
		if (response.sw1() == 0x63) {
			if ((response.sw2() & 0xF0) == 0xC0) {
				retryCount = response.sw2() & 0x0F;
			}
			throw new WrongPinException(passwordName(secretChoice), response.sw(), "PACE failed: wrong password entered");
		}
		EPAUtil.checkResponse(response, true);
		byte[] cardToken = single(response, AUTH_TOKEN_FROM_CARD_TAG, "authentication token");
		ASN1 respASN1 = new ASN1(response.data());
		for (byte[] tag : new byte[][] { CAR_TAG, CAR2_TAG }) {
			ASN1[] car = respASN1.getChildElementsByDTagBytes(tag);
			if (car != null && car.length > 0) {
				carList.add(car[0]);
			}
		}

		// The expected card token is the MAC over the structure of the own ephemeral key. Only an
		// exact byte match stores the keys and sets success; a mismatch returns false without
		// throwing.
		byte[] ownMac = crypto.mac(macKey, protocol.buildStructure(ephemeralKey, false));
		if (Arrays.equals(ownMac, cardToken)) {
			log.debug("PACE complete");
			this.encKey = encKey;
			this.macKey = macKey;
			success = true;
		} else {
			log.debug("PACE not successful: received MAC not matching own calculation");
		}
		return success;
	}

	/**
	 * Wraps one tag in a 7C template. chained picks class 10 over 00, and Le 00 accepts any
	 * response length.
	 */
	private static CommandAPDU generalAuthenticate(String tag, byte[] data, boolean chained) {
		String dataField = EPAUtil.makeTag("7C", EPAUtil.makeTag(tag, HexUtil.hexify(data)));
		return EPAUtil.commandFromString(chained ? "10860000" : "00860000", dataField, "00");
	}

	/**
	 * Returns the value of the only child with the tag. None, or more than one, throws
	 * InternalError, which is an Error and so passes catch(Exception) handlers.
	 */
	private static byte[] single(ResponseAPDU response, byte[] tag, String what) throws Exception {
		ASN1[] found = new ASN1(response.data()).getChildElementsByDTagBytes(tag);
		if (found == null || found.length != 1) {
			throw new InternalError("(PACE) no " + what + " received");
		}
		return found[0].getValue();
	}

	/**
	 * @return retries left: x for 63Cx, 3 for 9000
	 */
	private static int readRetryCounter(ResponseAPDU response) {
		// For example, 63C3 gives 3 and 63C0 gives 0. Plain 9000 carries no counter, so 3 is
		// assumed.
		if (response.sw1() == 0x63 && (response.sw2() & 0xF0) == 0xC0) {
			return response.sw2() & 0x0F;
		}
		if (response.sw() == 0x9000) {
			return 3;
		}
		throw new IllegalStateException("response code " + HexUtil.hexify(response.sw()) + " - not 0x9000 or 0x63cX");
	}

	/**
	 * Used only in exception messages; any unknown reference is named PIN.
	 */
	private static String passwordName(String secretChoice) {
		if (USE_CAN_KEY.equals(secretChoice)) {
			return "CAN";
		}
		if (USE_PUK_KEY.equals(secretChoice)) {
			return "PUK";
		}
		if (USE_MRZ_KEY.equals(secretChoice)) {
			return "MRZ";
		}
		return "PIN";
	}

	/**
	 * @return the retries left reported by the card in the last run, -1 before a run
	 */
	public synchronized int getRetryCount() {
		return retryCount;
	}

	/**
	 * Throws after any failed or throwing run, even when an earlier run succeeded.
	 */
	public synchronized SecretKey getMacKey() throws IllegalStateException {
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		return macKey;
	}

	public synchronized SecretKey getEncKey() throws IllegalStateException {
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		return encKey;
	}

	/**
	 * @return the certification authority references (tags 87, 88) the card named in the last step
	 */
	public synchronized List<ASN1> getCertificationAuthorityReference() {
		// The list is a copy, so callers can't change carList, but the ASN1 elements are shared.
		return new ArrayList<ASN1>(carList);
	}

	/**
	 * @return the compressed ephemeral public key of the card
	 */
	public synchronized byte[] getCardEphemeralPublicKey() throws IllegalStateException {
		// The key comes from the mapping handler of the last successful run.
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		return protocol.getCompressedCardEphemeralPublicKey();
	}
}
