package de.drariren.csl.uom.jce.remote;

import de.drariren.csl.uom.util.Environment;

import java.security.PrivateKey;

/**
 * A private key held by a remote service, which computes the signature value of a digest.
 */
public interface RemoteSignaturePrivateKey extends PrivateKey
{
  /**
   * @param signatureAlgorithmURI XML signature algorithm URI
   * @param digestAlgorithmURI XML digest algorithm URI
   * @param digestValue the digest to be signed
   * @param environment the environment of the call, may be null
   * @return the signature value
   */
  byte[] sign(String signatureAlgorithmURI, String digestAlgorithmURI, byte[] digestValue, Environment environment)
      throws CSLJCERemoteSignatureException;
}
