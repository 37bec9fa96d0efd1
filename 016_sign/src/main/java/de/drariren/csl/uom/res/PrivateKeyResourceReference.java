package de.drariren.csl.uom.res;

import java.util.List;
import java.util.Map;

/**
 * Reference to a private key held by a sign service, as the service lists it.
 */
public interface PrivateKeyResourceReference extends ResourceReference
{
  String getName();

  String getAlgorithm();

  String getFormat();

  /**
   * @return the DER encoded certificate of the key
   */
  byte[] getCertificate();

  Map<KeyFunction, List<String>> getSupportedAlgorithms();
}
