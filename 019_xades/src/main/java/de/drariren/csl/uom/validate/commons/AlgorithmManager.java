package de.drariren.csl.uom.validate.commons;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.dalrefen.algorithm_identifier.SignatureAlgorithm;

/**
 * Looks up algorithms by their names.
 */
public interface AlgorithmManager
{

  DigestAlgorithm getDigestAlgorithmByJCAName(String jcaName);

  /**
   * @return the algorithm for the first of the given JCA name, OID or URL that is known
   */
  DigestAlgorithm getDigestAlgorithmByJcaOidOrUrl(String jcaName, String oid, String url);

  DigestAlgorithm getDigestAlgorithmByURL(String url);

  SignatureAlgorithm getSignatureAlgorithmByURI(String uri);
}
