/*
 * Carries the password choice, its value, and the CHAT and certificate description into PACE.
 * Fields can be set through the full constructor or one by one through the setters.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.common.asn1.cvc.CertificateDescription;
import de.dalrefen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;

/**
 * Input of PACE: the password (one of the PACE.USE_*_KEY references; null lets the card service
 * choose and ask), its value, and for an authentication terminal the CHAT and certificate
 * description.
 */
public class PaceInputParameters implements SecureCard.SecurityProtocolParameter {

	private String secretChoice;

	/**
	 * Kept and returned as the same array, so clearing the array after use also clears the value
	 * held here.
	 */
	private char[] secretValue;

	private CertificateHolderAuthorizationTemplate template;

	private CertificateDescription certificateDescription;

	/**
	 * Leaves every field null, so the setters must fill the ones the protocol needs.
	 */
	public PaceInputParameters() {
	}

	/**
	 * Stores the references as given and does not check or copy them.
	 */
	public PaceInputParameters(String secretChoice, char[] secretValue, CertificateHolderAuthorizationTemplate template,
			CertificateDescription certificateDescription) {
		this.secretChoice = secretChoice;
		this.secretValue = secretValue;
		this.template = template;
		this.certificateDescription = certificateDescription;
	}

	public String getSecretChoice() {
		return secretChoice;
	}

	public void setSecretChoice(String secretChoice) {
		this.secretChoice = secretChoice;
	}

	public char[] getSecretValue() {
		return secretValue;
	}

	public void setSecretValue(char[] secretValue) {
		this.secretValue = secretValue;
	}

	public CertificateHolderAuthorizationTemplate getTemplate() {
		return template;
	}

	public void setTemplate(CertificateHolderAuthorizationTemplate template) {
		this.template = template;
	}

	public CertificateDescription getCertificateDescription() {
		return certificateDescription;
	}

	public void setCertificateDescription(CertificateDescription certificateDescription) {
		this.certificateDescription = certificateDescription;
	}
}
