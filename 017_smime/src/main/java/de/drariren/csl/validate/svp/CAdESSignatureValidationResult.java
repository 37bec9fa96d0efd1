package de.drariren.csl.validate.svp;

/**
 * Report model: CAdESSignatureValidationResult.
 */
public class CAdESSignatureValidationResult extends SignatureValidationResult
{
}
