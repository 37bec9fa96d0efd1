package de.dalrefen.gov2.server.certexpiry;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * Instances contain data for checking certificate validity. Instances are
 * returned when asking for the certificates to check.
 * 
 * 
 * 
 */
public class CertExpiryCheckData implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Both fields are final and are set only in the constructor. Neither is checked for null.
     */
    private final X509Certificate certificate;
    private final String certDescription;

    /**
     * Constructs a new instance.
     * 
     * @param certificate
     *            The certificate to check
     * @param certDescription
     *            The description of the certificate. Should contain more
     *            informativ data about the certificate like the use, the owner
     *            or the system when the certificate ist used (used in logging)
     */
    public CertExpiryCheckData(X509Certificate certificate, String certDescription) {
        // A null certificate is accepted here but fails once the expiry check reads its expiry
        // date or subject.
        this.certificate = certificate;
        this.certDescription = certDescription;
    }

    /**
     * Returns the certificate to check
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the description of the certificate. Should not be null.
     */
    public String getCertDescription() {
        return certDescription;
    }
}
