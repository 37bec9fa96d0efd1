package de.drariren.csl.uom.res;

import java.security.cert.X509Certificate;

/**
 * The certificate belonging to a key resource.
 */
public record CertificateResource(X509Certificate certificate)
{
}
