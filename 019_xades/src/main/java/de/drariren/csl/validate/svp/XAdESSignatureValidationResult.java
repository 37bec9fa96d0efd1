/*
 * Report bean adding XAdES-specific checks, the signature type and two lists of time-stamp results
 * to a signature result. SignatureChecks.collectChecks finds every ValidationResult getter here,
 * and the totals of both time-stamp lists, by reflection, so a new check field of either kind
 * flows into the signature's total result without further code.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: XAdESSignatureValidationResult.
 */
@Getter
@Setter
public class XAdESSignatureValidationResult extends SignatureValidationResult
{

  private ValidationResult baselineProhibitedElementsCheck;

  private ValidationResult dataFormatCheck;

  private ValidationResult signatureReferencesAmbiguous;

  private ValidationResult signingTimeCheck;

  private ValidationResult specificationConformityCheck;

  private ValidationResult xadesTimestampOrderCheck;

  private ValidationResult sigAndRefsTimestampsCheck;

  private ValidationResult refsOnlyTimestampsCheck;

  private String qualifyingPropertiesID;

  private de.drariren.csl.uom.sign.SignatureType signatureType;

  private java.util.List<TimestampValidationResult> refsOnlyTimestampValidationResults = new java.util.ArrayList<>();

  private java.util.List<TimestampValidationResult> sigAndRefsTimestampValidationResults = new java.util.ArrayList<>();

}
