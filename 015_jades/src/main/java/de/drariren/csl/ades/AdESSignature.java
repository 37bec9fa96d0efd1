/*
 * Mutable holder that adds signature attributes, counter signatures and attribute certificates to
 * a base signature. The counter signature list is always non-null, while the other two fields stay
 * null until set.
 */
package de.drariren.csl.ades;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.AttributeCertificate;

/**
 * An advanced electronic signature: a signature with signature attributes and counter signatures.
 */
public class AdESSignature extends BaseSignature
{

  private SignatureAttributesType signatureAttributes;

  /**
   * Starts empty; the getter returns this live list, so callers can add counter signatures in
   * place.
   */
  private List<AdESSignature> counterSignatures = new ArrayList<>();

  private Set<AttributeCertificate> attributeCertificates;

  public SignatureAttributesType getSignatureAttributes()
  {
    return signatureAttributes;
  }

  public void setSignatureAttributes(SignatureAttributesType signatureAttributes)
  {
    this.signatureAttributes = signatureAttributes;
  }

  public List<AdESSignature> getCounterSignatures()
  {
    return counterSignatures;
  }

  public void setCounterSignatures(List<? extends AdESSignature> counterSignatures)
  {
    // Copies into a new list, so later changes to the caller's list are not seen here; null
    // becomes an empty list.
    this.counterSignatures = counterSignatures == null ? new ArrayList<>() : new ArrayList<>(counterSignatures);
  }

  public Set<AttributeCertificate> getAttributeCertificates()
  {
    return attributeCertificates;
  }

  /**
   * Stored as passed, without copying.
   */
  public void setAttributeCertificates(Set<AttributeCertificate> attributeCertificates)
  {
    this.attributeCertificates = attributeCertificates;
  }
}
