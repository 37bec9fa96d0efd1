/*
 * Creates blank report-model objects and wraps signature attribute values in JAXBElements named in
 * the report namespace, with SignatureAttributesType as scope. Several attributes share one Java
 * type, so the element name is what tells them apart in SignatureAttributesType's single list;
 * SignatureAttributesUtils.findByNameAndType matches on that local name together with the value's
 * type.
 */
package de.drariren.csl.validate.svp;

import jakarta.xml.bind.JAXBElement;

import javax.xml.namespace.QName;

/**
 * Factory of the report model objects; the signature attributes are elements of one choice list.
 */
public class ObjectFactory
{

  /**
   * Namespace of every element name below; findByNameAndType compares only the local part, so
   * lookups do not depend on it.
   */
  private static final String NS = "urn:de:drariren:csl:svp";

  /**
   * Digest fields start null; the same holds for the other plain create methods, whose list fields
   * start as empty lists.
   */
  public CRLIDType createCRLIDType()
  {
    return new CRLIDType();
  }

  /**
   * The certID list starts empty; entries come from createCertIDType.
   */
  public CertIDListType createCertIDListType()
  {
    return new CertIDListType();
  }

  public CertIDType createCertIDType()
  {
    return new CertIDType();
  }

  public CertificateValuesType createCertificateValuesType()
  {
    // The certificateValue list starts empty and takes encoded certificates.
    return new CertificateValuesType();
  }

  public CommitmentTypeIndicationType createCommitmentTypeIndicationType()
  {
    return new CommitmentTypeIndicationType();
  }

  public CounterSignatureType createCounterSignatureType()
  {
    return new CounterSignatureType();
  }

  public DataObjectFormatType createDataObjectFormatType()
  {
    return new DataObjectFormatType();
  }

  /**
   * This is the report-model DigestAlgorithm, not the algorithm-identifier library class;
   * digestSize is 0 until set.
   */
  public DigestAlgorithm createDigestAlgorithm()
  {
    return new DigestAlgorithm();
  }

  public OCSPIDType createOCSPIDType()
  {
    return new OCSPIDType();
  }

  public RecomputedDigestValueType createRecomputedDigestValueType()
  {
    return new RecomputedDigestValueType();
  }

  public RecomputedDigestValueV2Type createRecomputedDigestValueV2Type()
  {
    return new RecomputedDigestValueV2Type();
  }

  public RenewedDigestsType createRenewedDigestsType()
  {
    return new RenewedDigestsType();
  }

  public RenewedDigestsV2Type createRenewedDigestsV2Type()
  {
    return new RenewedDigestsV2Type();
  }

  public RevIDListType createRevIDListType()
  {
    // The list starts empty and accepts any Serializable entry.
    return new RevIDListType();
  }

  public RevocationValuesType createRevocationValuesType()
  {
    return new RevocationValuesType();
  }

  public RoleDetailsType createRoleDetailsType()
  {
    return new RoleDetailsType();
  }

  public SigPolicyIdentifierType createSigPolicyIdentifierType()
  {
    return new SigPolicyIdentifierType();
  }

  /**
   * The attribute list starts empty and is filled with elements from the
   * createSignatureAttributesType methods below.
   */
  public SignatureAttributesType createSignatureAttributesType()
  {
    return new SignatureAttributesType();
  }

  public SignatureReferenceType createSignatureReferenceType()
  {
    return new SignatureReferenceType();
  }

  public SignerLocationType createSignerLocationType()
  {
    return new SignerLocationType();
  }

  public SignerRoleType createSignerRoleType()
  {
    return new SignerRoleType();
  }

  public TimeAttributeType createTimeAttributeType()
  {
    return new TimeAttributeType();
  }

  public TypedDate createTypedDate()
  {
    return new TypedDate();
  }

  public ValidationMessageCode createValidationMessageCode()
  {
    return new ValidationMessageCode();
  }

  public ValidationResult createValidationResult()
  {
    return new ValidationResult();
  }

  /**
   * SigningTime shares TimeAttributeType with the five time-stamp elements, so only this name
   * marks a value as the signing time.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeSigningTime(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "SigningTime"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * SigningCertificate shares CertIDListType with CompleteCertificateRefs and
   * AttributeCertificateRefs; a lookup must use this name to get the signing certificate.
   */
  public JAXBElement<CertIDListType> createSignatureAttributesTypeSigningCertificate(CertIDListType value)
  {
    return new JAXBElement<>(new QName(NS, "SigningCertificate"), CertIDListType.class, SignatureAttributesType.class, value);
  }

  /**
   * DataObjectFormatType is used by this element alone, so the type already identifies it.
   */
  public JAXBElement<DataObjectFormatType> createSignatureAttributesTypeDataObjectFormat(DataObjectFormatType value)
  {
    return new JAXBElement<>(new QName(NS, "DataObjectFormat"), DataObjectFormatType.class, SignatureAttributesType.class, value);
  }

  /**
   * CommitmentTypeIndicationType is used by this element alone.
   */
  public JAXBElement<CommitmentTypeIndicationType> createSignatureAttributesTypeCommitmentTypeIndication(CommitmentTypeIndicationType value)
  {
    return new JAXBElement<>(new QName(NS, "CommitmentTypeIndication"), CommitmentTypeIndicationType.class, SignatureAttributesType.class, value);
  }

  /**
   * CompleteRevocationRefs and AttributeRevocationRefs both wrap RevIDListType; the local name is
   * the only difference between them.
   */
  public JAXBElement<RevIDListType> createSignatureAttributesTypeCompleteRevocationRefs(RevIDListType value)
  {
    return new JAXBElement<>(new QName(NS, "CompleteRevocationRefs"), RevIDListType.class, SignatureAttributesType.class, value);
  }

  /**
   * Same value type as CompleteRevocationRefs; only the local name differs.
   */
  public JAXBElement<RevIDListType> createSignatureAttributesTypeAttributeRevocationRefs(RevIDListType value)
  {
    return new JAXBElement<>(new QName(NS, "AttributeRevocationRefs"), RevIDListType.class, SignatureAttributesType.class, value);
  }

  /**
   * One of three CertIDListType elements; see SigningCertificate.
   */
  public JAXBElement<CertIDListType> createSignatureAttributesTypeCompleteCertificateRefs(CertIDListType value)
  {
    return new JAXBElement<>(new QName(NS, "CompleteCertificateRefs"), CertIDListType.class, SignatureAttributesType.class, value);
  }

  /**
   * One of three CertIDListType elements; the name separates attribute certificate references from
   * the complete ones.
   */
  public JAXBElement<CertIDListType> createSignatureAttributesTypeAttributeCertificateRefs(CertIDListType value)
  {
    return new JAXBElement<>(new QName(NS, "AttributeCertificateRefs"), CertIDListType.class, SignatureAttributesType.class, value);
  }

  /**
   * CertificateValues and AttrAuthoritiesCertValues both wrap CertificateValuesType and differ
   * only in name.
   */
  public JAXBElement<CertificateValuesType> createSignatureAttributesTypeCertificateValues(CertificateValuesType value)
  {
    return new JAXBElement<>(new QName(NS, "CertificateValues"), CertificateValuesType.class, SignatureAttributesType.class, value);
  }

  /**
   * Same value type as CertificateValues; only the local name differs.
   */
  public JAXBElement<CertificateValuesType> createSignatureAttributesTypeAttrAuthoritiesCertValues(CertificateValuesType value)
  {
    return new JAXBElement<>(new QName(NS, "AttrAuthoritiesCertValues"), CertificateValuesType.class, SignatureAttributesType.class, value);
  }

  /**
   * RevocationValues and AttributeRevocationValues both wrap RevocationValuesType and differ only
   * in name.
   */
  public JAXBElement<RevocationValuesType> createSignatureAttributesTypeRevocationValues(RevocationValuesType value)
  {
    return new JAXBElement<>(new QName(NS, "RevocationValues"), RevocationValuesType.class, SignatureAttributesType.class, value);
  }

  /**
   * Same value type as RevocationValues; only the local name differs.
   */
  public JAXBElement<RevocationValuesType> createSignatureAttributesTypeAttributeRevocationValues(RevocationValuesType value)
  {
    return new JAXBElement<>(new QName(NS, "AttributeRevocationValues"), RevocationValuesType.class, SignatureAttributesType.class, value);
  }

  /**
   * CounterSignatureType is used by this element alone.
   */
  public JAXBElement<CounterSignatureType> createSignatureAttributesTypeCounterSignature(CounterSignatureType value)
  {
    return new JAXBElement<>(new QName(NS, "CounterSignature"), CounterSignatureType.class, SignatureAttributesType.class, value);
  }

  /**
   * One of six TimeAttributeType elements; the name tells which time this is.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeIndividualDataObjectsTimeStamp(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "IndividualDataObjectsTimeStamp"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * Another TimeAttributeType element; a lookup by type alone could return any of the six.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeAllDataObjectsTimeStamp(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "AllDataObjectsTimeStamp"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * Another TimeAttributeType element, told apart only by its name.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeSignatureTimeStamp(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "SignatureTimeStamp"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * Another TimeAttributeType element, told apart only by its name.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeSigAndRefsTimeStamp(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "SigAndRefsTimeStamp"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * Last TimeAttributeType element, told apart only by its name.
   */
  public JAXBElement<TimeAttributeType> createSignatureAttributesTypeRefsOnlyTimeStamp(TimeAttributeType value)
  {
    return new JAXBElement<>(new QName(NS, "RefsOnlyTimeStamp"), TimeAttributeType.class, SignatureAttributesType.class, value);
  }

  /**
   * RenewedDigestsType is used by this element alone.
   */
  public JAXBElement<RenewedDigestsType> createSignatureAttributesTypeRenewedDigests(RenewedDigestsType value)
  {
    return new JAXBElement<>(new QName(NS, "RenewedDigests"), RenewedDigestsType.class, SignatureAttributesType.class, value);
  }

  /**
   * RenewedDigestsV2Type is a separate class, so this element never collides with RenewedDigests
   * on type.
   */
  public JAXBElement<RenewedDigestsV2Type> createSignatureAttributesTypeRenewedDigestsV2(RenewedDigestsV2Type value)
  {
    return new JAXBElement<>(new QName(NS, "RenewedDigestsV2"), RenewedDigestsV2Type.class, SignatureAttributesType.class, value);
  }

  /**
   * SigPolicyIdentifierType is used by this element alone.
   */
  public JAXBElement<SigPolicyIdentifierType> createSignatureAttributesTypeSignaturePolicyIdentifier(SigPolicyIdentifierType value)
  {
    return new JAXBElement<>(new QName(NS, "SignaturePolicyIdentifier"), SigPolicyIdentifierType.class, SignatureAttributesType.class, value);
  }

  /**
   * SignerLocationType is used by this element alone.
   */
  public JAXBElement<SignerLocationType> createSignatureAttributesTypeSignerLocation(SignerLocationType value)
  {
    return new JAXBElement<>(new QName(NS, "SignerLocation"), SignerLocationType.class, SignatureAttributesType.class, value);
  }

  /**
   * SignerRoleType is used by this element alone.
   */
  public JAXBElement<SignerRoleType> createSignatureAttributesTypeSignerRole(SignerRoleType value)
  {
    return new JAXBElement<>(new QName(NS, "SignerRole"), SignerRoleType.class, SignatureAttributesType.class, value);
  }
}
