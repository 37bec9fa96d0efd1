package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl;

import java.util.List;

import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;

/**
 * Input of terminal and chip authentication: the terminal's certificate chain, its ephemeral
 * public key, the authenticated auxiliary data and the terminal's signature over the challenge.
 */
public class TACAInputParameters implements SecureCard.SecurityProtocolParameter {

	private List<ECCVCertificate> certificateList;

	private byte[] ephemeralKey;

	private byte[] auxiliaryData;

	private byte[] signature;

	public List<ECCVCertificate> getCertificateList() {
		return certificateList;
	}

	public void setCertificateList(List<ECCVCertificate> certificateList) {
		this.certificateList = certificateList;
	}

	public byte[] getEphemeralKey() {
		return ephemeralKey;
	}

	public void setEphemeralKey(byte[] ephemeralKey) {
		this.ephemeralKey = ephemeralKey;
	}

	public byte[] getAuxiliaryData() {
		return auxiliaryData;
	}

	public void setAuxiliaryData(byte[] auxiliaryData) {
		this.auxiliaryData = auxiliaryData;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
