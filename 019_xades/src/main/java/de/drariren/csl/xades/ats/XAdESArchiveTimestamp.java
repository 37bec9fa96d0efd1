/*
 * Orders a XAdES archive timestamp among the unsigned signature properties and decides from that
 * order alone what it protects. The position stays 0 until the setter is called. The protection
 * checks compare it with the position of another archive timestamp or of a signature timestamp, so
 * an element further on protects an earlier one. Attached OCSP responses, CRLs and certificates
 * are never reported as protected, and no extra criteria are supplied.
 */
package de.drariren.csl.xades.ats;

import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.tsp.ArchiveTimestamp;
import de.drariren.csl.validation.tsp.TimestampedObject;
import de.drariren.csl.xades.XAdESTimestamp;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class XAdESArchiveTimestamp extends TimestampedObject implements ArchiveTimestamp
{

  /**
   * The position of the timestamp in the unsigned properties. It is used to compare timestamps in terms of the order
   * in which they were added to the document.
   */
  private int unsignedPropertiesPosition;

  @Override
  public boolean isProtectedBy(ArchiveTimestamp pProtectingArchiveTimestamp)
  {
    // The argument must be an XAdESArchiveTimestamp; any other ArchiveTimestamp makes this cast
    // throw ClassCastException.
    XAdESArchiveTimestamp other = (XAdESArchiveTimestamp)pProtectingArchiveTimestamp;
    // Example: this timestamp at position 3 and the other at 5 gives true; equal positions give
    // false in either direction.
    return unsignedPropertiesPosition < other.unsignedPropertiesPosition;
  }


  @Override
  public boolean isSignatureTimestampProtected(Timestamp pSignatureTimestamp, Signature pParentSinganture)
  {
    // The signature timestamp must be a XAdESTimestamp so its position can be read.
    XAdESTimestamp other = (XAdESTimestamp)pSignatureTimestamp;
    // Only the positions are compared and the parent signature is ignored; a signature timestamp
    // at 2 and this archive timestamp at 4 give true.
    return unsignedPropertiesPosition > other.getUnsignedPropertiesPosition();
  }


  @Override
  public List<ValidationCriterion<? super Timestamp, ? super TimestampValidationResult, ? super SignatureValidationContext>> getCustomPlugins()
  {
    // The returned list is immutable and empty, so callers cannot add criteria through it.
    return Collections.emptyList();
  }


  public int getUnsignedPropertiesPosition()
  {
    return unsignedPropertiesPosition;
  }


  public void setUnsignedPropertiesPosition(int pUnsignedPropertiesPosition)
  {
    unsignedPropertiesPosition = pUnsignedPropertiesPosition;
  }


  @Override
  public boolean isOCSPValueProtected(SignatureValidationDataAttachment<OCSPResp> pAttachedOCSP)
  {
    // Validation data is never treated as covered by this timestamp, whatever the attachment
    // holds; the same holds for CRLs and certificates below.
    return false;
  }


  @Override
  public boolean isCRLProtected(SignatureValidationDataAttachment<CRL> pAttachedCRL)
  {
    return false;
  }


  @Override
  public boolean isCertProtected(SignatureValidationDataAttachment<X509Certificate> pAttachedCertificate)
  {
    return false;
  }

}
