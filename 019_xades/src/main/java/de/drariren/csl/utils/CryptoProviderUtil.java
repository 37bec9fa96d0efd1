/*
 * Registers the BouncyCastle JCA provider on first use and creates JCA objects from it by its
 * provider name. Callers such as SignatureChecks ask for the name before each lookup, so
 * registration happens before the lookup.
 */
package de.drariren.csl.utils;

import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Gives the JCA objects of the BouncyCastle provider.
 */
public final class CryptoProviderUtil
{

  private CryptoProviderUtil()
  {
  }

  /**
   * The method is synchronized so the check for an installed provider and its registration happen
   * together, and concurrent first callers cannot interleave between them.
   */
  public static synchronized String getProviderName()
  {
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
    {
      Security.addProvider(new BouncyCastleProvider());
    }
    return BouncyCastleProvider.PROVIDER_NAME;
  }

  /**
   * Uses getProviderName rather than the constant, so the provider is registered before
   * CertificateFactory looks it up by name.
   */
  public static CertificateFactory getCertificateFactoryInstance(String type) throws CertificateException,
    NoSuchProviderException
  {
    return CertificateFactory.getInstance(type, getProviderName());
  }
}
