package de.drariren.csl.uom.res;

import java.security.PrivateKey;
import java.util.List;
import java.util.Map;

/**
 * A private key (local or held by a remote sign service) with its certificate and the algorithms it
 * supports per key function.
 */
public interface PrivateKeyResource
{
  String getName();

  PrivateKey getPrivateKey();

  CertificateResource getCertificate();

  Map<KeyFunction, List<String>> supportedAlgorithms();
}
