package de.drariren.csl.uom.validate.commons;

import java.security.cert.CRL;

/**
 * Reference to a CRL by its digest.
 */
public interface CRLReference
{

  boolean isReferenced(CRL crl);
}
