/*
 * Represents one archive timestamp of a JAdES signature. JAdESParser creates instances through
 * TSPParser with the no-argument constructor, then attaches the timestamped content and the
 * validation data from tstVD. Each protection query below answers false, whatever its argument,
 * and no custom validation criteria are added, so every timestamp of this type gives the same
 * answers.
 */
package de.drariren.csl.jades;

import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.tsp.ArchiveTimestamp;
import de.drariren.csl.validation.tsp.TimestampedObject;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * {@linkplain ArchiveTimestamp} implementation for JAdES.
 */
public class JAdESArchiveTimestamp extends TimestampedObject implements ArchiveTimestamp
{
  /*
   * (non-Javadoc)
   * TODO verify this isProtectedBy() implementation
   * @see de.drariren.csl.validation.tsp.ArchiveTimestamp#isProtectedBy(de.drariren.csl.validation.tsp.ArchiveTimestamp)
   */
  @Override
  public boolean isProtectedBy(ArchiveTimestamp next)
  {
    // No following archive timestamp is reported as covering this one, for any value of next, null
    // included.
    return false;
  }

  /*
   * (non-Javadoc)
   * TODO verify this isSignatureTimestampProtected() implementation
   * @see de.drariren.csl.validation.tsp.ArchiveTimestamp#isSignatureTimestampProtected(de.drariren.csl.uom.validate.commons.Timestamp, de.drariren.csl.uom.validate.commons.Signature)
   */
  @Override
  public boolean isSignatureTimestampProtected(Timestamp signatureTimestamp, Signature signature)
  {
    // A signature timestamp is never reported as covered, for any signature passed with it.
    return false;
  }

  @Override
  public List<ValidationCriterion<? super Timestamp, ? super TimestampValidationResult, ? super SignatureValidationContext>> getCustomPlugins()
  {
    // The list from Collections.emptyList is immutable, so callers cannot add criteria to it.
    return Collections.emptyList();
  }

  /**
   * @see de.drariren.csl.validation.tsp.ArchiveTimestamp#isOCSPValueProtected(de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment)
   * TODO verify this isOCSPValueProtected() implementation
   */
  @Override
  public boolean isOCSPValueProtected(SignatureValidationDataAttachment<OCSPResp> attachedOCSP)
  {
    // As with CRLs and certificates below, an attached OCSP response is never reported as covered
    // by this timestamp.
    return false;
  }

  /**
   * @see de.drariren.csl.validation.tsp.ArchiveTimestamp#isCRLProtected(de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment)
   * TODO verify this isCRLProtected() implementation
   */
  @Override
  public boolean isCRLProtected(SignatureValidationDataAttachment<CRL> attachedCRL)
  {
    return false;
  }

  /**
   * @see de.drariren.csl.validation.tsp.ArchiveTimestamp#isCertProtected(de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment)
   * TODO verify this isCertProtected() implementation
   */
  @Override
  public boolean isCertProtected(SignatureValidationDataAttachment<X509Certificate> attachedCert)
  {
    // Returns false for every attached certificate.
    return false;
  }

}
