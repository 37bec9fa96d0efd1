package de.dalrefen.gov2.jca_provider.ocf;

import java.security.cert.Certificate;

/**
 * Turns the bytes of a certificate file read from the card into a certificate.
 */
public interface CertificateLoader
{
	Certificate loadCertificate(byte[] bytes);
}
