package de.drariren.csl.uom.validate.commons;

/**
 * Minor result giving the kind of a failure.
 */
public enum MinorResult
{
  GENERIC, FORMAT_FAILURE, HASH_FAILURE, SIG_CRYPTO_FAILURE, NO_CERTIFICATE_CHAIN_FOUND, CERTIFICATE_EXPIRED
}
