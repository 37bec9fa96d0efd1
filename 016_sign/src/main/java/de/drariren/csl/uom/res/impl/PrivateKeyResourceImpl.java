/*
 * Adapts a key reference listed by a service, together with a PrivateKey handle, into a
 * PrivateKeyResource. The name, certificate and algorithms are read from the reference on each
 * call, not cached. The remote flag and the provider are stored as given and only returned.
 */
package de.drariren.csl.uom.res.impl;

import de.drariren.csl.uom.res.CertificateResource;
import de.drariren.csl.uom.res.KeyFunction;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.res.PrivateKeyResourceReference;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A private key resource built from the reference a service lists.
 */
public class PrivateKeyResourceImpl implements PrivateKeyResource
{
  private final PrivateKeyResourceReference reference;

  private final PrivateKey privateKey;

  private final boolean remote;

  private final String provider;

  public PrivateKeyResourceImpl(PrivateKeyResourceReference reference, PrivateKey privateKey, boolean remote,
                                String provider)
  {
    this.reference = reference;
    this.privateKey = privateKey;
    this.remote = remote;
    this.provider = provider;
  }

  @Override
  public String getName()
  {
    // Falls back to the id when the service lists no name.
    return reference.getName() != null ? reference.getName() : reference.getId();
  }

  @Override
  public PrivateKey getPrivateKey()
  {
    return privateKey;
  }

  @Override
  public CertificateResource getCertificate()
  {
    byte[] encoded = reference.getCertificate();
    // A key listed without a certificate gives null rather than an exception.
    if (encoded == null)
    {
      return null;
    }
    try
    {
      // The certificate is parsed anew on each call, so callers get a new CertificateResource
      // every time; the bytes must hold one X.509 certificate.
      return new CertificateResource((X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(encoded)));
    }
    catch (CertificateException e)
    {
      // getCertificate declares no checked exception, so an unreadable certificate becomes an
      // IllegalStateException naming the key id.
      throw new IllegalStateException("certificate of key " + reference.getId() + " can't be read", e);
    }
  }

  @Override
  public Map<KeyFunction, List<String>> supportedAlgorithms()
  {
    Map<KeyFunction, List<String>> algorithms = reference.getSupportedAlgorithms();
    // A missing map becomes an immutable empty map, so callers can iterate without a null check
    // but cannot add to the result.
    return algorithms != null ? algorithms : Collections.emptyMap();
  }

  public boolean isRemote()
  {
    return remote;
  }

  public String getProvider()
  {
    return provider;
  }
}
