package de.drariren.csl.transport;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

/**
 * {@link TrustStrategy} that accepts all SSL certificates that are provided by the server.
 * 
 */
public class AcceptAllTrustStrategy implements TrustStrategy
{

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    return true;
  }

}
