/*
 * Report entry for one signature: its ID, its overall and per-check results, signing certificate
 * data, signing time and attributes, and the results of its counter signatures and time-stamps.
 * Lombok generates a getter and setter for every field.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SignatureValidationResult.
 */
@Getter
@Setter
public class SignatureValidationResult implements java.io.Serializable
{

  private String signatureID;

  private ValidationResult totalResult;

  private ValidationResult formatCheck;

  private ValidationResult signatureValueCheck;

  private ValidationResult signedContentCheck;

  private ValidationResult signingCertificateCheck;

  private ValidationResult signingCertificateReferencesCheck;

  private ValidationResult counterSignaturesCheck;

  private de.drariren.csl.uom.validate.PublicKeyCertificateValidationResult signingCertificateValidationResult;

  private String signatureAlgorithm;

  private byte[] signingCertificate;

  private TypedDate signingTime;

  private SignatureAttributesType signatureAttributes;

  /**
   * Both result lists start empty rather than null, so results can be added straight away. Counter
   * signatures nest as further SignatureValidationResult entries.
   */
  private java.util.List<SignatureValidationResult> counterSignatureValidationResults = new java.util.ArrayList<>();

  private java.util.List<TimestampValidationResult> timestampValidationResults = new java.util.ArrayList<>();

}
