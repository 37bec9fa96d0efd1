/*
 * Serializable carrier for one registry row: component, purpose, subject, issuer, serial number
 * and end of validity. CertCheckBean fills it field by field through the setters when reading
 * rows, while components can build it directly from an X509Certificate.
 */
package de.dalrefen.gov2.server.certcheck.client;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * One registered certificate; passed between the components and the registry as a whole.
 */
public class CertificateCheckEntryDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String component;
	private String description;
	private String subjectDN;
	private String issuerDN;
	private String serialNumber;
	private Date notAfter;

	public CertificateCheckEntryDto() {
	}

	/**
	 * @param component the component using the certificate
	 * @param description what the component uses it for
	 */
	public CertificateCheckEntryDto(String component, String description, X509Certificate certificate) {
		this.component = component;
		this.description = description;
		// Both names take the RFC 2253 string form returned by X500Principal.getName().
		this.subjectDN = certificate.getSubjectX500Principal().getName();
		this.issuerDN = certificate.getIssuerX500Principal().getName();
		// The serial number is written as lowercase hex without leading zeros, so 255 becomes
		// "ff".
		this.serialNumber = certificate.getSerialNumber().toString(16);
		// This is the end of validity that checkExpirationCertificates compares with its limit.
		this.notAfter = certificate.getNotAfter();
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	@Override
	public String toString() {
		return component + ": " + description + " (" + subjectDN + ", issuer " + issuerDN + ", serial " + serialNumber
				+ ") valid until " + notAfter;
	}
}
