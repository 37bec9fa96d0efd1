package de.drariren.csl.uom.validate.commons;

/**
 * Validation data (certificate, CRL, OCSP response) attached to a signature.
 */
public interface SignatureValidationDataAttachment<T>
{

  T getValue();
}
