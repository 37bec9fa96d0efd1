package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import java.util.List;

import de.dalrefen.common.asn1.ASN1;

/**
 * Output of PACE: retries left, the challenge for terminal authentication (PACE+), the
 * certification authority references the card named and its ephemeral public key.
 */
public class PacePlusOutputParameters {

	private int retryCounter = -1;

	private byte[] challenge;

	private List<ASN1> certificationAuthorityReference;

	private byte[] cardEphemeralPublicKey;

	public int getRetryCounter() {
		return retryCounter;
	}

	public void setRetryCounter(int retryCounter) {
		this.retryCounter = retryCounter;
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public List<ASN1> getCertificationAuthorityReference() {
		return certificationAuthorityReference;
	}

	public void setCertificationAuthorityReference(List<ASN1> certificationAuthorityReference) {
		this.certificationAuthorityReference = certificationAuthorityReference;
	}

	public byte[] getCardEphemeralPublicKey() {
		return cardEphemeralPublicKey;
	}

	public void setCardEphemeralPublicKey(byte[] cardEphemeralPublicKey) {
		this.cardEphemeralPublicKey = cardEphemeralPublicKey;
	}
}
