package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ca.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chip authentication version 2 (TR-03110) for a terminal whose key is held elsewhere: the card
 * gets the terminal's ephemeral public key and answers with nonce and authentication token, from
 * which the terminal derives its secure messaging keys.
 */
public class ChipAuthentication {

	private static final Log log = LogFactory.getLog(ChipAuthentication.class);

	private final EPA card;

	private final SecurityInfos.ChipAuthenticationInfo caInfo;

	private byte[] nonce = null;

	private byte[] authenticationToken = null;

	/**
	 * @param card the card service
	 * @param caInfo the chip authentication protocol and key the card offers
	 * @param caDomainParameterInfo domain parameters of the card's key
	 * @param caPublicKeyInfo the card's static public key
	 * @param paceInfo the PACE protocol that secured the channel
	 */
	public ChipAuthentication(EPA card, SecurityInfos.ChipAuthenticationInfo caInfo,
			SecurityInfos.ChipAuthenticationDomainParameterInfo caDomainParameterInfo,
			SecurityInfos.ChipAuthenticationPublicKeyInfo caPublicKeyInfo, SecurityInfos.PACEInfo paceInfo) {
		AssertUtil.notNull(card, "card");
		AssertUtil.notNull(caInfo, "chip authentication info");
		this.card = card;
		this.caInfo = caInfo;
	}

	/**
	 * @param ephemeralKey the terminal's ephemeral public key (uncompressed point)
	 * @return whether the card answered with nonce and token
	 */
	public boolean executeCARemote(byte[] ephemeralKey) throws Exception {
		AssertUtil.notNull(ephemeralKey, "ephemeral key");
		ASN1 keyID = caInfo.getKeyID();
		String data = EPAUtil.makeTag("80", HexUtil.hexify(caInfo.getProtocol().getValue()))
				+ (keyID != null ? EPAUtil.makeTag("84", HexUtil.hexify(keyID.getValue())) : "");
		CommandAPDU command = EPAUtil.commandFromString("002241A4", data, null);
		ResponseAPDU response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "MSE:Set AT for CA", command, response);
		if (response.sw() != 0x9000) {
			return false;
		}
		command = EPAUtil.commandFromString("00860000", EPAUtil.makeTag("7C", EPAUtil.makeTag("80", HexUtil.hexify(ephemeralKey))), "00");
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "General Authenticate for CA", command, response);
		if (response.sw() != 0x9000 || response.data() == null) {
			return false;
		}
		ASN1 answer = new ASN1(response.data());
		ASN1[] nonces = answer.getChildElementsByDTagBytes(new byte[] { (byte) 0x81 });
		ASN1[] tokens = answer.getChildElementsByDTagBytes(new byte[] { (byte) 0x82 });
		if (nonces == null || nonces.length != 1 || tokens == null || tokens.length != 1) {
			return false;
		}
		nonce = nonces[0].getValue();
		authenticationToken = tokens[0].getValue();
		return true;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public byte[] getAuthenticationToken() {
		return authenticationToken;
	}
}
