package de.drariren.csl.uom.validate.commons;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Reference to an OCSP response.
 */
public interface OCSPReference
{

  boolean isReferenced(OCSPResp response);
}
