package de.drariren.csl.uom.validate;

import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.validate.svp.ValidationResult;

import lombok.Getter;
import lombok.Setter;

/**
 * Result for one certificate of a chain; the result of its issuer follows as signing certificate result.
 */
@Getter
@Setter
public class PublicKeyCertificateValidationResult implements java.io.Serializable
{

  private X509CertificateImpl cert;

  private boolean trustAnchor;

  private ValidationResult validityCheck;

  private ValidationResult signatureCheck;

  private PublicKeyCertificateValidationResult signingCertificateValidationResult;
}
