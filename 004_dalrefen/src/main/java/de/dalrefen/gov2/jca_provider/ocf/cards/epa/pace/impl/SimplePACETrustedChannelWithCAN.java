package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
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

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Authentication is performed during PACE protocol
public class SimplePACETrustedChannelWithCAN {

	public static final String USE_CAN_KEY = HexUtil.hexify((byte)2);
	/**
	 * Tags sent to the card are hex strings for makeTag, and tags read back are byte arrays for
	 * getChildElementsByDTagBytes. Each request tag is one below its reply tag (81 to 82, 83 to
	 * 84, 85 to 86).
	 */
	private static final byte[] ENCRYPTED_NONCE_TAG	= { (byte)0x80 };
	private static final String MAPPING_DATA_TO_CARD_TAG = "81";
	private static final byte[] MAPPING_DATA_FROM_CARD_TAG = { (byte)0x82 };
	private static final String EPH_KEY_TO_CARD_TAG = "83";
	private static final byte[] EPH_KEY_FROM_CARD_TAG = { (byte)0x84 };
	private static final String AUTH_TOKEN_TO_CARD_TAG = "85";
	private static final byte[] AUTH_TOKEN_FROM_CARD_TAG = { (byte)0x86 };

	private CryptoHandler crypto = null;
	private KeyDerivationHandler kdh = null;
	private ProtocolHandler protocol = null;

	private static final Log log = LogFactory.getLog(SimplePACETrustedChannelWithCAN.class);

	private OID oid = null;
	private Integer id = null;

	private boolean success = false;
	private SecretKey macKey = null;
	private SecretKey encKey = null;

	// *** public methods ****************************************************************************

	/**
	 * Constructs the PACE object.
	 */
	public SimplePACETrustedChannelWithCAN() {
		log.debug("PACE object constructed");
	}

	// Methods to execute PACE *****************************************************************************************************************

	/**
	 * Prepares everything for actual PACE protocol execution: cryptographic parameters and algorithms.
	 * @param domainParameters Domain parameters
	 * @param oid OID of the protocol to be used
	 * @param version PACE version to be used
	 * @param id Parameter ID
	 * @throws IllegalArgumentException if an unsupported PACE version is specified
	 * @throws NoSuchAlgorithmException if a required algorithm is not available
	 * @throws NoSuchProviderException if a specified security provider is unknown
	 */
	private void prepareCrypto(SecurityInfos.GeneralDomainParameterInfo domainParameters, OID oid, int version, Integer id) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		AssertUtil.notNull(domainParameters, "domain parameters");
		AssertUtil.notNull(oid, "OID");
		// Only PACE versions 1 and 2 are accepted; anything else aborts before any handler is
		// created.
		if (version < 1 || version > 2) {
			throw new IllegalArgumentException("unknown PACE version requested: "+version);
		}
		this.oid = oid;
		this.id = id;

		initPACE(domainParameters, version);
	}

	/**
	 * Initializes the PACE mechanisms.
	 * @param domParams Domain parameters
	 * @param version PACE version
	 * @throws NoSuchAlgorithmException if an unknown algorithm was requested
	 * @throws NoSuchProviderException if an unknown security provider was requested (e.g. for 3DES)
	 */
	private void initPACE(SecurityInfos.GeneralDomainParameterInfo domParams, int version) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		log.debug("Initializing PACE for version "+version+" and protocol "+oid);
		// Each supported OID fixes cipher, key derivation and generic-mapping protocol together.
		// An OID matching none of these branches assigns nothing here.
		if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_3DES_CBC_CBC)) {
			crypto = new Crypto3DES();
			kdh = new KeyDerivation3DES();
			protocol = new ProtocolECDHGM(domParams, oid, version);
		}
		else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_128)) {
			crypto = new CryptoAES(128);
			kdh = new KeyDerivationAES128();
			protocol = new ProtocolECDHGM(domParams, oid, version);
		}
		else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_192)) {
			crypto = new CryptoAES(192);
			kdh = new KeyDerivationAES192();
			protocol = new ProtocolECDHGM(domParams, oid, version);
		}
		else if (oid.equals(OIDConstants.OID_PACE_ECDH_GM_AES_CBC_CMAC_256)) {
			crypto = new CryptoAES(256);
			kdh = new KeyDerivationAES256();
			protocol = new ProtocolECDHGM(domParams, oid, version);
		}
	}

	/**
	 * Runs the full PACE exchange with the CAN and returns whether the card's authentication token
	 * matched. Missing response elements throw InternalError, and a blocked password throws
	 * RetryCounterExpiredException.
	 */
	public synchronized boolean executePACE(CardChannel cardChannel, SecurityInfos securityInfos, char[] canSecretData) 
			throws IllegalStateException, IllegalArgumentException, Exception {

		success = false;
		preparePACE(cardChannel, securityInfos);

		// step 0.4: announce used PACE domain parameters to card
		log.debug("announce PACE domain parameters to be used to card (step 0.4)");
		String dataFieldString =
				EPAUtil.makeTag("80", HexUtil.hexify(oid.getValue()))
				+EPAUtil.makeTag("83", USE_CAN_KEY)
				+(id != null ? EPAUtil.makeTag("84", HexUtil.hexify(id)) : "");
		CommandAPDU command = EPAUtil.commandFromString("0022C1 A4", dataFieldString, EPAUtil.LENGTH_EXPECTED_NONE);
		ResponseAPDU response = cardChannel.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "MSE:Set AT for PACE", command, response);
		int retryCounter = checkForWarning(response);
		// Only a counter of 0 aborts. 1 and 2 are logged and PACE continues; 3 from a 0x9000 falls
		// through silently.
		switch (retryCounter) {
		case 0:
			log.debug("Warning: Retry counter 0, password blocked - must unblock first");
			throw new RetryCounterExpiredException("PIN", response.sw(), "PIN is blocked, must be unblocked first");
		case 1:
			log.debug("Warning: Retry counter 1, password suspended - must resume first"); break;
		case 2:
			log.debug("Warning: Retry counter 2"); break;
		}


		// step 1: get encrypted nonce from card

		log.debug("could request user to enter secret now (step 1.1)");

		dataFieldString = "";
		// The first General Authenticate carries an empty 7C dynamic authentication data template;
		// the card answers with the encrypted nonce.
		dataFieldString = EPAUtil.makeTag("7C", dataFieldString);
		// CLA 0x10 marks a chained General Authenticate. Every step uses it except the last, which
		// sends CLA 0x00 to close the chain.
		command = EPAUtil.commandFromString("1086 00 00", dataFieldString, "00");
		log.debug("request nonce from card (step 1.2)");
		response = cardChannel.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Encrypted Nonce", command, response);
		EPAUtil.checkResponse(response, true);

		// pick encrypted nonce from response
		ASN1 respASN1 = new ASN1(response.data());
		ASN1[] respData = respASN1.getChildElementsByDTagBytes(ENCRYPTED_NONCE_TAG);
		// Exactly one nonce element is accepted; none or several both abort.
		if (respData == null || respData.length != 1) {
			log.debug("PACE not successful: encrypted nonce data missing");
			throw new InternalError("(PACE) no nonce received");
		}

		// step 2: decrypt nonce; in order to do so, derive key first
		log.debug("derive key for nonce decryption (step 2.1)");
		SecretKey k = kdh.deriveCANKey(new String(canSecretData));
		log.debug("decrypt nonce (step 2.2)");
		byte[] nonce = crypto.decryptNonce(k, respData[0].getValue());

		// step 2.3: create data for mapping
		log.debug("create data for mapping (step 2.3)");
		byte[] mappingData = protocol.initiateMapping();

		// steps 2.4/2.5: exchange data for mapping
		dataFieldString = HexUtil.hexify(mappingData);
		dataFieldString = EPAUtil.makeTag(MAPPING_DATA_TO_CARD_TAG, dataFieldString);
		dataFieldString = EPAUtil.makeTag("7C", dataFieldString);
		command = EPAUtil.commandFromString("1086 00 00", dataFieldString, "00");
		log.debug("exchange data for mapping (steps 2.4 and 2.5)");
		response = cardChannel.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Map Nonce", command, response);
		EPAUtil.checkResponse(response, true);

		// pick data received for mapping from response
		respASN1 = new ASN1(response.data());
		respData = respASN1.getChildElementsByDTagBytes(MAPPING_DATA_FROM_CARD_TAG);
		if (respData == null || respData.length != 1) {
			log.debug("PACE not successful: mapping data missing");
			throw new InternalError("(PACE) no mapping data received");
		}
		//apply received mapping data in order to produce ephemeral domain parameters
		byte[] ephemeralKey = protocol.generateEphemeralKey(respData[0].getValue(), nonce);

		// steps 3.4/3.5: exchange ephemeral public keys
		dataFieldString = HexUtil.hexify(ephemeralKey);
		dataFieldString = EPAUtil.makeTag(EPH_KEY_TO_CARD_TAG, dataFieldString);
		dataFieldString = EPAUtil.makeTag("7C", dataFieldString);
		command = EPAUtil.commandFromString("1086 00 00", dataFieldString, "00");
		log.debug("exchange ephemeral public keys (steps 3.4 and 3.5)");
		response = cardChannel.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Perform Key Agreement", command, response);
		EPAUtil.checkResponse(response, true);

		// pick ephemeral key referring to ephemeral domain parameters from response
		respASN1 = new ASN1(response.data());
		respData = respASN1.getChildElementsByDTagBytes(EPH_KEY_FROM_CARD_TAG);
		if (respData == null || respData.length != 1) {
			log.debug("PACE not successful: ephemeral key data missing");
			throw new InternalError("(PACE) no ephemeral key received");
		}

		// step 4: derive keys for authentication and secure communication
		log.debug("generate shared secret (step 4.1)");
		byte[] sharedSecret = protocol.generateSharedSecret(respData[0].getValue());
		log.debug("derive MAC and encryption keys (step 4.2)");
		// These locals shadow the fields, which get the keys only after the card's MAC has been
		// verified below.
		SecretKey macKey = kdh.deriveMACKey(sharedSecret, null);
		SecretKey encKey = kdh.deriveEncKey(sharedSecret, null);

		// steps 4.3/4.4: authenticate
		log.debug("build structure for ephemeral public key of card (step 4.3)");
		// The token sent to the card is computed over the card's ephemeral key from this response.
		// The token expected back is computed over our own key further down, so these two calls
		// must not be swapped.
		byte[] structure = protocol.buildStructure(response.data(), true); //true => card authentication
		log.debug("perform MAC on structure (step 4.4)");
		byte[] mac = crypto.mac(macKey, structure);

		// steps 4.5/4.6: exchange MACs
		dataFieldString = HexUtil.hexify(mac);
		dataFieldString = EPAUtil.makeTag(AUTH_TOKEN_TO_CARD_TAG, dataFieldString);
		dataFieldString = EPAUtil.makeTag("7C", dataFieldString);
		// CLA 0x00 ends the command chain, so this must stay the final General Authenticate of the
		// run.
		command = EPAUtil.commandFromString("0086 00 00", dataFieldString, "00");
		log.debug("exchange MAC (steps 4.5 and 4.6)");
		response = cardChannel.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate: Mutual Authentication", command, response);
		// Unlike the earlier steps, a 63CX reply here means the CAN was rejected and surfaces as
		// WrongPinException.
		checkFinalResponse("CAN", response);

		// pick MAC received from response
		respASN1 = new ASN1(response.data());
		respData = respASN1.getChildElementsByDTagBytes(AUTH_TOKEN_FROM_CARD_TAG);
		if (respData == null || respData.length != 1) {
			log.debug("PACE not successful: authentication token missing");
			throw new InternalError("PACE not successful: no authentication token received");
		}

		// compute own PACE MAC
		log.debug("verify MAC received from card");
		structure = protocol.buildStructure(ephemeralKey, false);
		byte[] ownMac = crypto.mac(macKey, structure);
		// compare received and own MAC
		if (Arrays.equals(ownMac, respData[0].getValue())) {
			log.debug("PACE complete");
			this.encKey = encKey;
			this.macKey = macKey;
			success = true;
		}
		else {
			log.debug("PACE not successful: received MAC not matching own calculation");
			success = false;
		}

		return success;
	}

	/**
	 * Picks the PACE info and domain parameters from EF.CardAccess and sets up the crypto for the
	 * chosen protocol. Any missing piece throws IllegalStateException before a command is sent.
	 */
	private void preparePACE(CardChannel channel, SecurityInfos csa) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {

		if (csa.getPrivilegedTerminalInfo() == null) {
			log.debug("ePA as defined in spec 2.03");
		}
		else {
			log.debug("ePA as defined in spec 2.04 and following");
		}		
		// determine PACE parameters to be used and perform PACE
		List<SecurityInfos.PACEInfo> infoList = csa.getPACEInfo();
		List<SecurityInfos.PACEDomainParameterInfo> domainParameterInfoList = csa.getPACEDomainParameterInfo();

		// An empty PACEInfo list is rejected before selection so selectPACE is never given nothing
		// to choose from.
		if (infoList == null || infoList.size() == 0) {
			throw new IllegalStateException(
					"Required data for PACE not available in EF.CardAccess");
		}
		SecurityInfos.PACEInfo info = EPA.selectPACE(infoList);
		if (info == null) {
			throw new IllegalStateException(
					"Required data for PACE not available in EF.CardAccess");
		}
		ASN1 pID = info.getParameterID();
		Integer id = null;
		if (pID != null) {
			// BigInteger reads the bytes as two's complement. 0x0D gives 13, but a single byte
			// 0x80 or above would give a negative ID.
			id = new BigInteger(pID.getValue()).intValue();
		}
		// The domain parameters are chosen by the same parameter ID that is later announced in tag
		// 84, so the two stay consistent; id may be null here.
		SecurityInfos.GeneralDomainParameterInfo domParamInfo = EPA.selectPACEDomainParameterInfo(domainParameterInfoList, id);
		if (domParamInfo == null) {
			throw new IllegalStateException(
					"Required data for PACE not available in EF.CardAccess");
		}

		OID protocolOID = new OID(info.getProtocol().getEncoded());
		// The version is decoded the same way; prepareCrypto accepts only 1 or 2.
		int paceVersion = new BigInteger(info.getVersion().getValue()).intValue();
		prepareCrypto(domParamInfo, protocolOID, paceVersion, id);

	}

	// Status and result methods ****************************************************************************************************************

	/**
	 * Returns the MAC key derived during PACE. 
	 * @return Session key for MAC usage.
	 * @throws IllegalStateException if PACE has not yet been executed successfully
	 */
	public synchronized SecretKey getMacKey() throws IllegalStateException {
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		return macKey;
	}

	/**
	 * Returns the encryption key derived during PACE.
	 * @return Session key for encryption usage.
	 * @throws IllegalStateException if PACE has not yet been executed successfully
	 */
	public synchronized SecretKey getEncKey() {
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		return encKey;
	}

	/**
	 * Returns the compressed ephemeral public key of the card.
	 * @throws IllegalStateException if PACE has not yet been executed successfully
	 */
	public synchronized byte[] getCardEphemeralPublicKey() throws IllegalStateException {
		if (!success) {
			throw new IllegalStateException("PACE not yet successfully executed");
		}
		// The key comes from the protocol handler of the last prepared run.
		return protocol.getCompressedCardEphemeralPublicKey();
	}

	// helpers **********************************************************************************************************************************

	/**
	 * Checks whether the given APDU response data indicates a warning.
	 * @return The retry counter (> 0) or 0 if the password has been blocked
	 * @throws IllegalArgumentException if the given response is null
	 * @throws IllegalStateException if the response shows neither 0x9000 nor 0x63CX
	 */
	private static int checkForWarning(ResponseAPDU response) throws IllegalArgumentException, IllegalStateException {
		if (response == null) {
			throw new IllegalArgumentException("null not permitted");
		}
		// sw1() and sw2() are compared as sign-extended bytes. SW2 0xC2 widens to 0xFFFFFFC2, the
		// mask gives 0xFFFFFFC0, and the low nibble 2 is the retry counter.
		if (response.sw1() == 0x63 && (response.sw2() & 0xFFFFFFF0) == 0xFFFFFFC0) { // 0x63cX
			return response.sw2() & 0x0F; // return retry counter
		}
		else if (response.sw1() == 0xFFFFFF90 && response.sw2() == 0) { // 0x9000
			// A plain 0x9000 counts as the full allowance of 3, which the caller's switch passes
			// over without a log line.
			return 3; // return max retry limit
		}
		else {
			throw new IllegalStateException("response code "+response.sw()+" - not 0x9000 or 0x63cX");
		}
	}

	/**
	 * Checks whether the given APDU response data indicates success.
	 * @param pinName Name of the password, used in case of a wrong password.
	 * @throws IllegalArgumentException if the given response is null
	 * @throws InternalError if the response does not show 0x9000
	 * @throws WrongPinException if the response shows 0x63CX
	 */
	protected static final void checkFinalResponse(String pinName, ResponseAPDU response) throws IllegalArgumentException, InternalError, WrongPinException {
		if (response == null) {
			throw new IllegalArgumentException("null not permitted");
		}
		// A 0x9000 here still requires data, because the card's authentication token must follow.
		if (response.sw() == 0x9000) {
			if (response.data() == null || response.data().length == 0) {
				throw new InternalError("PACE failed: no data returned");
			}
		}
		else if (response.sw1() == 0x63) { // 0x63cX
			throw new WrongPinException(pinName, response.sw(), "PACE failed: wrong password entered");
		}
		else {
			throw new InternalError("PACE failed with unknown error");
		}
	}

}
