/*
 * Adds to the general signature result a message digest value and a separate result for the JWS
 * header check.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: JAdESSignatureValidationResult.
 */
@Getter
@Setter
public class JAdESSignatureValidationResult extends SignatureValidationResult
{

  private byte[] messageDigestValue;

  private ValidationResult jWSHeadersCheck;

}
