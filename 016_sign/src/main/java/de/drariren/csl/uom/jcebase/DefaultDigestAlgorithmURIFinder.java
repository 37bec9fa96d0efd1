package de.drariren.csl.uom.jcebase;

import java.util.Locale;

/**
 * Finds the XML digest algorithm URI that belongs to an XML signature algorithm URI (e.g.
 * ...#rsa-sha256 and ...#sha256-rsa-MGF1 to ...xmlenc#sha256).
 */
public class DefaultDigestAlgorithmURIFinder
{
  private static final DefaultDigestAlgorithmURIFinder FINDER = new DefaultDigestAlgorithmURIFinder();

  private static final String[][] DIGESTS = {{"sha3-224", "http://www.w3.org/2007/05/xmldsig-more#sha3-224"},
      {"sha3-256", "http://www.w3.org/2007/05/xmldsig-more#sha3-256"},
      {"sha3-384", "http://www.w3.org/2007/05/xmldsig-more#sha3-384"},
      {"sha3-512", "http://www.w3.org/2007/05/xmldsig-more#sha3-512"},
      {"sha224", "http://www.w3.org/2001/04/xmldsig-more#sha224"},
      {"sha256", "http://www.w3.org/2001/04/xmlenc#sha256"},
      {"sha384", "http://www.w3.org/2001/04/xmldsig-more#sha384"},
      {"sha512", "http://www.w3.org/2001/04/xmlenc#sha512"},
      {"ripemd160", "http://www.w3.org/2001/04/xmlenc#ripemd160"},
      {"sha1", "http://www.w3.org/2000/09/xmldsig#sha1"}};

  public static DefaultDigestAlgorithmURIFinder getFinder()
  {
    return FINDER;
  }

  /**
   * @param signatureAlgorithmURI XML signature algorithm URI
   * @return the digest algorithm URI, null if the signature algorithm names none
   */
  public String getDigestAlgorithmURI(String signatureAlgorithmURI)
  {
    if (signatureAlgorithmURI == null)
    {
      return null;
    }
    String fragment = signatureAlgorithmURI.substring(signatureAlgorithmURI.indexOf('#') + 1).toLowerCase(Locale.ROOT);
    for (String part : fragment.split("-(?!\\d)"))
    {
      for (String[] digest : DIGESTS)
      {
        if (digest[0].equals(part))
        {
          return digest[1];
        }
      }
    }
    return null;
  }
}
