package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ri.impl;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;

import java.io.IOException;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class responsible for executing the Restricted Identification of the ePA.
 */
public class RestrictedIdentification {

	/**
	 * Tags of the ID elements expected in the response to the first and second key.
	 */
	private static final byte[] FIRST_ID_TAG = { (byte) 0x81 };
	private static final byte[] SECOND_ID_TAG = { (byte) 0x83 };
	/**
	 * Tags that wrap the first and second public key inside the 7C dynamic authentication data.
	 */
	private static final String FIRST_KEY_TAG = "A0";
	private static final String SECOND_KEY_TAG = "A2";
	/** Reference to the ePA service. */
	private EPA epaService = null;
	/** The RestrictedIdentificationInfo object containing necessary data. */
	private SecurityInfos.RestrictedIdentificationInfo riInfo = null;
	/** Expected response size for the different Protocols (RI with DH/ECDH). */ 
	private String expectedIDLength = null;
	/** logger object. */
	private Log log;
	/** First ID. */
	private byte[] firstID = null;
	/** Second ID. */
	private byte[] secondID = null;	
	/** Success of the operation. */
	private boolean success = false;
	
	/**
	 * Instantiates a new restricted identification object. 
	 * 
	 * @param epaService the epaService
	 * @param riInfo the riInfo
	 * @throws IllegalArgumentException if one of the input parameters is <code>null</code> 
	 */
	public RestrictedIdentification(EPA epaService, SecurityInfos.RestrictedIdentificationInfo riInfo) throws IllegalArgumentException, IOException {
		if ((epaService == null) || (riInfo == null)) {
			throw new IllegalArgumentException("null not permitted");
		}
		this.epaService = epaService;
		this.riInfo = riInfo;
		this.log = LogFactory.getLog(RestrictedIdentification.class);
		// determine required length of answer
		OID oid = new OID(this.riInfo.getProtocol().getEncoded());
		// The expected answer length depends only on the hash named in the protocol OID. Any other
		// OID leaves expectedIDLength null, and null is then passed to both General Authenticate
		// commands.
		if (oid.equals(OIDConstants.OID_RI_DH_SHA_1) || oid.equals(OIDConstants.OID_RI_ECDH_SHA_1)) {
			this.expectedIDLength = "18";
		} else if (oid.equals(OIDConstants.OID_RI_DH_SHA_224) || oid.equals(OIDConstants.OID_RI_ECDH_SHA_224)) {
			this.expectedIDLength = "20";
		} else if (oid.equals(OIDConstants.OID_RI_DH_SHA_256) || oid.equals(OIDConstants.OID_RI_ECDH_SHA_256)) {
			this.expectedIDLength = "24";
		}	
	}
	
	
	/**
	 * Execute RI.
	 * 
	 * @param firstPublicKey First optional public key (DH/ECDH).
	 * @param secondPublicKey Second optional public key (DH/ECDH).
	 * @return true, if successful
	 * @throws IllegalArgumentException if neither of the two public keys contains data.
	 */
	public synchronized boolean executeRI(byte[] firstPublicKey, byte[] secondPublicKey) throws IllegalArgumentException, IOException {
		// At least one key must be non-empty. Null and empty are treated alike, and a key that is
		// null or empty is skipped.
		if (((firstPublicKey == null) || (firstPublicKey.length == 0)) && 
			((secondPublicKey == null) || (secondPublicKey.length == 0))) {
			throw new IllegalArgumentException("one of the two keys must contain something");
		}
		// Results from an earlier run are cleared first, so a failed run never leaves old IDs
		// readable.
		success = false;
		firstID = null;
		secondID = null;
		// Every exception, including IOException, is caught and reported as a false return instead
		// of being thrown.
		try {
			// Step 1: Create Paramaters
			String dataFieldString = EPAUtil.makeTag("80", HexUtil.hexify(riInfo.getProtocol().getValue())) +
				EPAUtil.makeTag("84", HexUtil.hexify(riInfo.getParams().getKeyID().getValue()));
			// no returned length expected here
			CommandAPDU cmd = EPAUtil.commandFromString("002241 A4", dataFieldString, EPAUtil.LENGTH_EXPECTED_NONE);
			ResponseAPDU decResponse = epaService.sendCommandAPDU(cmd);
			EPAUtil.logCommand(log, "MSE:Set AT for RI", cmd, decResponse);	
			EPAUtil.checkResponse(decResponse, false);

			// Step 2: General Authentication for both keys
			if ((firstPublicKey != null) && (firstPublicKey.length > 0)) {
				dataFieldString = EPAUtil.makeTag("7C", EPAUtil.makeTag(FIRST_KEY_TAG, HexUtil.hexify(firstPublicKey)));
				cmd = EPAUtil.commandFromString("0086 00 00", dataFieldString, this.expectedIDLength);
				decResponse = epaService.sendCommandAPDU(cmd);
				EPAUtil.logCommand(log, "General Authenticate for RI (first key)", cmd, decResponse);	
				EPAUtil.checkResponse(decResponse, true);
				ASN1 resASN1 = new ASN1(decResponse.data());
				ASN1[] idData = resASN1.getChildElementsByDTagBytes(FIRST_ID_TAG);
				// Exactly one ID element is required; none or several counts as failure.
				if ((idData == null) || (idData.length != 1)) {
					log.debug("RI not successful: no first ID received");
					// The early return leaves success false, so the getters throw even if firstID
					// was already set.
					return false;
				}
				this.firstID = idData[0].getValue();
			}
			if ((secondPublicKey != null) && (secondPublicKey.length > 0)) {
				dataFieldString = EPAUtil.makeTag("7C", EPAUtil.makeTag(SECOND_KEY_TAG, HexUtil.hexify(secondPublicKey)));
				cmd = EPAUtil.commandFromString("0086 00 00", dataFieldString, this.expectedIDLength);
				decResponse = epaService.sendCommandAPDU(cmd);
				EPAUtil.logCommand(log, "General Authenticate for RI (second key)", cmd, decResponse);	
				EPAUtil.checkResponse(decResponse, true);
				ASN1 resASN1 = new ASN1(decResponse.data());
				ASN1[] idData = resASN1.getChildElementsByDTagBytes(SECOND_ID_TAG);
				if ((idData == null) || (idData.length != 1)) {
					log.debug("RI not successful: no second ID received");
					return false;
				}
				// secondID stays null when no second key was given. The same holds for firstID.
				this.secondID = idData[0].getValue();				
			}
			// success is set only after every requested key produced its ID.
			this.success = true;
		}
		catch(Exception e) {
			log.debug("RI not successful: Exception thrown - " + e.getMessage());
			this.success = false;
		}
		return success;
	}
	
	/**
	 * Gets the first ID.
	 * 
	 * @return the first ID.
	 * @throws IllegalStateException if ID not yet available
	 */
	public byte[] getFirstID() throws IllegalStateException {
		// Throws unless the last executeRI call succeeded. Returns null for a key that was not
		// supplied.
		if (! this.success) {
			throw new IllegalStateException("RI not yet successfully run");
		}
		return this.firstID; 
	}
	
	/**
	 * Gets the second ID.
	 * 
	 * @return the second ID.
	 * @throws IllegalStateException if ID not yet available
	 */
	public byte[] getSecondID() throws IllegalStateException {
		if (! this.success) {
			throw new IllegalStateException("RI not yet successfully run");
		}
		return this.secondID;
	}

	
}
