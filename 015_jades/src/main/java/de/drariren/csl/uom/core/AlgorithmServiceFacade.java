/*
 * Resolves digest and signature algorithms by first turning the given identifier into a JCA name,
 * then looking that name up in AlgorithmService. A null identifier gives null at every entry
 * point.
 */
package de.drariren.csl.uom.core;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.dalrefen.algorithm_identifier.SignatureAlgorithm;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;

import org.apache.xml.security.algorithms.JCEMapper;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Algorithm manager over the algorithm service; URIs are mapped to JCA names by XML-Security, OIDs by
 * BouncyCastle.
 */
public class AlgorithmServiceFacade implements AlgorithmManager
{

  /**
   * Apache XML-Security is initialised once when the class loads, so JCEMapper has its URI table
   * before any URI lookup.
   */
  static
  {
    org.apache.xml.security.Init.init();
  }

  @Override
  public DigestAlgorithm getDigestAlgorithmByJCAName(String jcaName)
  {
    return jcaName == null ? null : AlgorithmService.getDigestForJCAName(jcaName);
  }

  @Override
  public DigestAlgorithm getDigestAlgorithmByJcaOidOrUrl(String jcaName, String oid, String url)
  {
    // Tries the JCA name, then the OID, then the URL, and stops at the first hit.
    DigestAlgorithm result = getDigestAlgorithmByJCAName(jcaName);
    if (result == null && oid != null)
    {
      result = getDigestAlgorithmByJCAName(jcaNameForOid(oid));
    }
    if (result == null)
    {
      result = getDigestAlgorithmByURL(url);
    }
    return result;
  }

  @Override
  public DigestAlgorithm getDigestAlgorithmByURL(String url)
  {
    // E.g. the XMLENC sha256 URI maps to "SHA-256", which the table finds; an unmapped URI yields
    // null from JCEMapper and so null here.
    return url == null ? null : getDigestAlgorithmByJCAName(JCEMapper.translateURItoJCEID(url));
  }

  @Override
  public SignatureAlgorithm getSignatureAlgorithmByURI(String uri)
  {
    String jcaName = uri == null ? null : JCEMapper.translateURItoJCEID(uri);
    // Signature URIs map to JCA names such as "SHA256withRSA", which are matched
    // case-insensitively against names and JCA names.
    return jcaName == null ? null : AlgorithmService.getSignatureForName(jcaName);
  }

  private static String jcaNameForOid(String oid)
  {
    try
    {
      String name = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
      // BouncyCastle names these digests without a hyphen, so "SHA256" becomes "SHA-256" to fit
      // the table; "SHA3-256" does not match the pattern and is kept.
      return name.matches("SHA\\d+") ? "SHA-" + name.substring(3) : name;
    }
    catch (IllegalArgumentException e)
    {
      // A malformed OID string makes the ASN1ObjectIdentifier constructor throw; the null returned
      // here then makes the lookup return null.
      return null;
    }
  }
}
