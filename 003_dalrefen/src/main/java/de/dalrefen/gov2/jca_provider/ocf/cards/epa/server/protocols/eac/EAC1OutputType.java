/*
 * Collects what PACE+ returns to the remote party: the CHAT, challenge, retry counter,
 * certification authority references, idPicc and the EF.CardAccess bytes. Every field is an
 * independent getter and setter pair with no checks.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import java.util.List;

/**
 * Output of PACE+ for the remote party.
 */
public class EAC1OutputType {

	private byte[] certificateHolderAuthorizationTemplate;

	private byte[] challenge;

	/**
	 * An Integer, so null can stand for no counter, unlike the -1 default in the PACE output
	 * parameters.
	 */
	private Integer retryCounter;

	/**
	 * Holds the references as strings while PACE yields ASN1 elements, so whoever fills this list
	 * converts them.
	 */
	private List<String> certificationAuthorityReference;

	private byte[] idPicc;

	private byte[] efCardAccess;

	public byte[] getCertificateHolderAuthorizationTemplate() {
		return certificateHolderAuthorizationTemplate;
	}

	public void setCertificateHolderAuthorizationTemplate(byte[] certificateHolderAuthorizationTemplate) {
		this.certificateHolderAuthorizationTemplate = certificateHolderAuthorizationTemplate;
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public Integer getRetryCounter() {
		return retryCounter;
	}

	public void setRetryCounter(Integer retryCounter) {
		this.retryCounter = retryCounter;
	}

	public List<String> getCertificationAuthorityReference() {
		return certificationAuthorityReference;
	}

	public void setCertificationAuthorityReference(List<String> certificationAuthorityReference) {
		this.certificationAuthorityReference = certificationAuthorityReference;
	}

	public byte[] getIdPicc() {
		return idPicc;
	}

	public void setIdPicc(byte[] idPicc) {
		this.idPicc = idPicc;
	}

	public byte[] getEfCardAccess() {
		return efCardAccess;
	}

	public void setEfCardAccess(byte[] efCardAccess) {
		this.efCardAccess = efCardAccess;
	}
}
