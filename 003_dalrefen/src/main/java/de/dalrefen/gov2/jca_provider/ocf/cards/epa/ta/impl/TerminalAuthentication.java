package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.cvc.ECCVCPath;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.gov2.jca_provider.ocf.asn1.epa.SecurityInfos;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;

import java.math.BigInteger;
import java.util.List;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Terminal authentication version 2 (TR-03110) for a terminal whose key is held elsewhere: the
 * card verifies the terminal's certificate chain, then the terminal's signature over the card's
 * challenge, the card's PACE key and the auxiliary data.
 */
public class TerminalAuthentication {

	private static final Log log = LogFactory.getLog(TerminalAuthentication.class);

	private final EPA card;

	private final SecurityInfos.TerminalAuthenticationInfo taInfo;

	private final SecurityInfos.ChipAuthenticationDomainParameterInfo caDomainParameterInfo;

	public TerminalAuthentication(EPA card, SecurityInfos.TerminalAuthenticationInfo taInfo,
			SecurityInfos.ChipAuthenticationDomainParameterInfo caDomainParameterInfo) {
		AssertUtil.notNull(card, "card");
		this.card = card;
		this.taInfo = taInfo;
		this.caDomainParameterInfo = caDomainParameterInfo;
	}

	/**
	 * GET CHALLENGE: 8 random bytes of the card for the terminal's signature.
	 */
	public static byte[] requestChallenge(EPA card) throws CardTerminalException {
		CommandAPDU command = EPAUtil.commandFromString("00840000", null, "08");
		ResponseAPDU response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "Get Challenge", command, response);
		EPAUtil.checkResponse(response, true);
		return response.data();
	}

	/**
	 * @param certificates the terminal's chain, from the certificate the card can verify with a
	 *            trust anchor named in carList up to the terminal certificate
	 * @param carList the certification authority references the card named in PACE
	 * @param ephemeralKey the terminal's ephemeral public key for chip authentication
	 * @param auxData the authenticated auxiliary data object (tag 67), or null
	 * @param signature the terminal's signature
	 * @return whether the card accepted the signature
	 */
	public boolean executeTARemote(List<ECCVCertificate> certificates, List<ASN1> carList, byte[] ephemeralKey, byte[] auxData,
			byte[] signature) throws Exception {
		if (certificates == null || certificates.isEmpty() || ephemeralKey == null || signature == null) {
			throw new IllegalArgumentException("certificates, ephemeral key and signature required");
		}
		log.debug("TA with " + certificates.size() + " certificates, trust anchors named by the card: " + (carList == null ? 0 : carList.size())
				+ ", TA info " + (taInfo != null) + ", CA parameters " + (caDomainParameterInfo != null));
		for (ECCVCertificate certificate : certificates) {
			byte[] car = certificate.getChildElementByPath(ECCVCPath.CA_REFERENCE).getValue();
			CommandAPDU command = EPAUtil.commandFromString("002281B6", EPAUtil.makeTag("83", HexUtil.hexify(car)), null);
			ResponseAPDU response = card.sendCommandAPDU(command);
			EPAUtil.logCommand(log, "MSE:Set DST", command, response);
			if (response.sw() != 0x9000) {
				log.debug("TA: reference " + HexUtil.hexify(car) + " not accepted");
				return false;
			}
			ASN1 body = certificate.getChildElementsByDTag(BigInteger.valueOf(0x7F4E))[0];
			ASN1 certSignature = certificate.getChildElementsByDTag(BigInteger.valueOf(0x5F37))[0];
			command = EPAUtil.commandFromString("002A00BE", HexUtil.hexify(ByteUtil.combine(body.getEncoded(), certSignature.getEncoded())), null);
			response = card.sendCommandAPDU(command);
			EPAUtil.logCommand(log, "PSO:Verify Certificate", command, response);
			if (response.sw() != 0x9000) {
				return false;
			}
		}
		ECCVCertificate terminal = certificates.get(certificates.size() - 1);
		byte[] chr = terminal.getChildElementByPath(ECCVCPath.HOLDER_REFERENCE).getValue();
		ASN1 oid = terminal.getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID);
		byte[] compressed = ephemeralKey;
		if (ephemeralKey.length > 1 && ephemeralKey[0] == 0x04 && (ephemeralKey.length % 2) == 1) {
			compressed = ByteUtil.subbytes(ephemeralKey, 1, 1 + (ephemeralKey.length - 1) / 2);
		}
		String data = (oid != null ? EPAUtil.makeTag("80", HexUtil.hexify(oid.getValue())) : "") + EPAUtil.makeTag("83", HexUtil.hexify(chr))
				+ EPAUtil.makeTag("91", HexUtil.hexify(compressed)) + (auxData != null ? HexUtil.hexify(auxData) : "");
		CommandAPDU command = EPAUtil.commandFromString("002281A4", data, null);
		ResponseAPDU response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "MSE:Set AT for TA", command, response);
		if (response.sw() != 0x9000) {
			return false;
		}
		command = EPAUtil.commandFromString("00820000", HexUtil.hexify(signature), null);
		response = card.sendCommandAPDU(command);
		EPAUtil.logCommand(log, "External Authenticate", command, response);
		return response.sw() == 0x9000;
	}
}
