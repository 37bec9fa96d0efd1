package de.drariren.csl.uom.validate.commons;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;

import java.security.cert.Certificate;

/**
 * Reference to a certificate by its digest (and optionally issuer and serial).
 */
public interface CertificateReference
{

  String getUri();

  DigestAlgorithm getDigestAlgorithm();

  byte[] getDigestValue();

  boolean isReferenced(Certificate certificate);
}
