/*
 * A mutable holder for one parsed signature: parsers fill it through setters and later checks read
 * it through getters. The three validation-data collections (certificates, CRLs, OCSP responses)
 * start empty, and their setters turn null into a new empty collection, so their getters never
 * return null. The reference lists, timestamp lists, content parts and every other field start
 * null and are stored as given. The class-wide unchecked suppression covers the casts in the
 * setters that narrow wildcard collections to the field types.
 */
package de.drariren.csl.core.impl;

import de.dalrefen.algorithm_identifier.SignatureAlgorithm;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableSignature;
import de.drariren.csl.validate.svp.TypedDate;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validation.tsp.ArchiveTimestamp;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * The data of a signature that the parsers fill and the core checks: the signed content and its parts,
 * the signature value and algorithm, the signing certificate and the attached validation data.
 */
@SuppressWarnings("unchecked")
public class BaseSignature implements WritableSignature
{

  private String id;

  /**
   * A set, so an attachment added twice is kept once, as far as the attachment type's equals and
   * hashCode treat the two as equal.
   */
  private Set<SignatureValidationDataAttachment<X509Certificate>> attachedCertificates = new HashSet<>();

  /**
   * CRLs and OCSP responses are held in lists, which keep duplicates and insertion order.
   */
  private List<SignatureValidationDataAttachment<CRL>> attachedCRLs = new ArrayList<>();

  private List<SignatureValidationDataAttachment<OCSPResp>> attachedOCSPValues = new ArrayList<>();

  private X509CertificateImpl signingCertificate;

  private List<CertificateReference> signingCertificateReferences;

  private List<CertificateReference> completeCertificateReferences;

  private List<? extends Timestamp> signatureTimestamps;

  private List<? extends Timestamp> signedDataTimestamps;

  private List<? extends ArchiveTimestamp> archiveTimestamps;

  private SignatureAlgorithm signatureAlgorithm;

  private byte[] signatureValue;

  private Document signedContent;

  private List<? extends BaseSignedContentPart> signedContentParts;

  private TypedDate signingTime;

  /**
   * A result describing a problem met while parsing; null while none has been set.
   */
  private ValidationResult parseError;

  public String getID()
  {
    return id;
  }

  public void setID(String id)
  {
    this.id = id;
  }

  public Set<SignatureValidationDataAttachment<X509Certificate>> getAttachedCertificates()
  {
    return attachedCertificates;
  }

  /**
   * Handles three cases. Null becomes a new empty HashSet. A Set is kept by reference, so later
   * changes by the caller show here. Any other collection is copied into a new HashSet, which
   * drops duplicates; a list of three attachments where two are equal yields a set of two.
   */
  public void setAttachedCertificates(Collection<? extends SignatureValidationDataAttachment<X509Certificate>> attachedCertificates)
  {
    this.attachedCertificates = attachedCertificates == null ? new HashSet<>()
      : attachedCertificates instanceof Set ? (Set<SignatureValidationDataAttachment<X509Certificate>>)attachedCertificates
      : new HashSet<>(attachedCertificates);
  }

  public List<SignatureValidationDataAttachment<CRL>> getAttachedCRLs()
  {
    return attachedCRLs;
  }

  /**
   * Null becomes a new empty list. Otherwise the caller's list itself is stored without copying,
   * so the caller and this signature share it.
   */
  public void setAttachedCRLs(List<? extends SignatureValidationDataAttachment<CRL>> attachedCRLs)
  {
    // The cast only turns List<? extends …> into the field's List<…> type; no element is
    // inspected.
    this.attachedCRLs = attachedCRLs == null ? new ArrayList<>() : (List<SignatureValidationDataAttachment<CRL>>)attachedCRLs;
  }

  public List<SignatureValidationDataAttachment<OCSPResp>> getAttachedOCSPValues()
  {
    return attachedOCSPValues;
  }

  /**
   * Follows the same rule as setAttachedCRLs: null becomes an empty list, and any other list is
   * shared, not copied.
   */
  public void setAttachedOCSPValues(List<? extends SignatureValidationDataAttachment<OCSPResp>> attachedOCSPValues)
  {
    this.attachedOCSPValues = attachedOCSPValues == null ? new ArrayList<>()
      : (List<SignatureValidationDataAttachment<OCSPResp>>)attachedOCSPValues;
  }

  public X509CertificateImpl getSigningCertificate()
  {
    return signingCertificate;
  }

  public void setSigningCertificate(X509CertificateImpl signingCertificate)
  {
    this.signingCertificate = signingCertificate;
  }

  public List<CertificateReference> getSigningCertificateReferences()
  {
    return signingCertificateReferences;
  }

  /**
   * Stores the caller's list by reference, null included. The cast only changes the static element
   * type.
   */
  public void setSigningCertificateReferences(List<? extends CertificateReference> signingCertificateReferences)
  {
    this.signingCertificateReferences = (List<CertificateReference>)signingCertificateReferences;
  }

  public List<CertificateReference> getCompleteCertificateReferences()
  {
    return completeCertificateReferences;
  }

  /**
   * Behaves like setSigningCertificateReferences: the list is shared, and null is kept as null.
   */
  public void setCompleteCertificateReferences(List<? extends CertificateReference> completeCertificateReferences)
  {
    this.completeCertificateReferences = (List<CertificateReference>)completeCertificateReferences;
  }

  public List<? extends Timestamp> getSignatureTimestamps()
  {
    return signatureTimestamps;
  }

  public void setSignatureTimestamps(List<? extends Timestamp> signatureTimestamps)
  {
    this.signatureTimestamps = signatureTimestamps;
  }

  public List<? extends Timestamp> getSignedDataTimestamps()
  {
    return signedDataTimestamps;
  }

  public void setSignedDataTimestamps(List<? extends Timestamp> signedDataTimestamps)
  {
    this.signedDataTimestamps = signedDataTimestamps;
  }

  public List<? extends ArchiveTimestamp> getArchiveTimestamps()
  {
    return archiveTimestamps;
  }

  public void setArchiveTimestamps(List<? extends ArchiveTimestamp> archiveTimestamps)
  {
    this.archiveTimestamps = archiveTimestamps;
  }

  public SignatureAlgorithm getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm)
  {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public byte[] getSignatureValue()
  {
    return signatureValue;
  }

  /**
   * Stores the array itself, so a later change to the caller's array also changes this signature's
   * value.
   */
  public void setSignatureValue(byte[] signatureValue)
  {
    this.signatureValue = signatureValue;
  }

  public Document getSignedContent()
  {
    return signedContent;
  }

  public void setSignedContent(Document signedContent)
  {
    this.signedContent = signedContent;
  }

  /**
   * Returned with a wildcard type, so callers can read the parts while the compiler rejects adding
   * anything but null.
   */
  public List<? extends BaseSignedContentPart> getSignedContentParts()
  {
    return signedContentParts;
  }

  public void setSignedContentParts(List<? extends BaseSignedContentPart> signedContentParts)
  {
    this.signedContentParts = signedContentParts;
  }

  public TypedDate getSigningTime()
  {
    return signingTime;
  }

  public void setSigningTime(TypedDate signingTime)
  {
    this.signingTime = signingTime;
  }

  public ValidationResult getParseError()
  {
    return parseError;
  }

  public void setParseError(ValidationResult parseError)
  {
    this.parseError = parseError;
  }
}
