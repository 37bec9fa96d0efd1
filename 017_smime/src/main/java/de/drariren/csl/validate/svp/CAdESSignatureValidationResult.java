package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CAdESSignatureValidationResult.
 */
@Getter
@Setter
public class CAdESSignatureValidationResult extends SignatureValidationResult
{

  private ValidationResult signatureTimestampsCheck;

  private java.util.List<TimestampValidationResult> signatureTimestampValidationResults = new java.util.ArrayList<>();

}
