/*
 * Describes an archive time-stamp through the questions a validator asks of it. These are whether
 * another archive time-stamp covers it, and whether it covers a given signature time-stamp or an
 * attached OCSP response, CRL or certificate. The queries take the attachment wrappers, not the
 * bare values.
 */
package de.drariren.csl.validation.tsp;

import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An archive time-stamp: which other time-stamps and validation data it protects.
 */
public interface ArchiveTimestamp extends Timestamp
{

  boolean isProtectedBy(ArchiveTimestamp protectingArchiveTimestamp);

  boolean isSignatureTimestampProtected(Timestamp signatureTimestamp, Signature parentSignature);

  boolean isOCSPValueProtected(SignatureValidationDataAttachment<OCSPResp> attachedOCSP);

  boolean isCRLProtected(SignatureValidationDataAttachment<CRL> attachedCRL);

  boolean isCertProtected(SignatureValidationDataAttachment<X509Certificate> attachedCertificate);
}
