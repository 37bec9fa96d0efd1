/*
 * Translates JCE-style algorithm names into XML algorithm URIs (findURI) and ASN.1
 * AlgorithmIdentifiers (find), and looks up an MGF1ParameterSpec by hash name. Three unmodifiable
 * tables are built once in static initializers and shared by every caller. find and findURI first
 * normalise the name: "hashedWith" becomes "with", and "/PSS" may become "andMGF1". find then
 * checks its own table and falls back to the inherited lookup. getInstance lazily creates one
 * instance and returns it to every caller.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.common.crypto.GovDefaultSignatureAlgorithmIdentifierFinder;

import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Adds name normalisation and the CVC-ECDSA identifier table to the inherited finder; find passes
 * every other name to super.find.
 */
public class OCFDefaultAlgorithmFinder extends GovDefaultSignatureAlgorithmIdentifierFinder {

  /**
   * Created on the first getInstance call and guarded by that method's lock.
   */
  private static OCFDefaultAlgorithmFinder singletonInstance = null;

  /** URI for RSA using Schemes for Optimal Asymmetric Encryption Padding (RSA-OAEP) */
  public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_224_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha224";
  public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_256_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha256";
  public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_384_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha384";
  public static final String ALGO_ID_KEYTRANSPORT_RSA_SHA2_512_MGF1 = "http://www.w3.org/2009/xmlenc11#mgf1sha512";

  /** Hold default mappings between JCE algorithm names and XML algorithm URIs. */
  public static final Map<String, String> MAP_JCE_URI;
  static {
    // LinkedHashMap keeps insertion order, so iterating MAP_JCE_URI yields the entries in the
    // order they are put below; a repeated key keeps its first position and takes the last value.
    final Map<String, String> tmp = new LinkedHashMap<String, String>();

    // special for Mask Generation Functions
    tmp.put("MGF1", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");

    // special for asymmetric encryption algorithm
    tmp.put("RSA/ECB/OAEP", "http://www.w3.org/2009/xmlenc11#rsa-oaep");
    // RSA-OAEP with an explicit SHA-2 digest maps to the per-digest MGF1 URIs declared above.
    tmp.put("RSA/NONE/OAEPWithSHA224AndMGF1Padding", ALGO_ID_KEYTRANSPORT_RSA_SHA2_224_MGF1);
    tmp.put("RSA/NONE/OAEPWithSHA256AndMGF1Padding", ALGO_ID_KEYTRANSPORT_RSA_SHA2_256_MGF1);
    tmp.put("RSA/NONE/OAEPWithSHA384AndMGF1Padding", ALGO_ID_KEYTRANSPORT_RSA_SHA2_384_MGF1);
    tmp.put("RSA/NONE/OAEPWithSHA512AndMGF1Padding", ALGO_ID_KEYTRANSPORT_RSA_SHA2_512_MGF1);

    // special for DigestMethod
    String[] hashAlgorithms;

    // SHA1 is the only digest in the 2000/09 xmldsig namespace; the URI fragment is the
    // lower-cased name, giving "sha1".
    hashAlgorithms = new String[] { "SHA1" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm, "http://www.w3.org/2000/09/xmldsig#" + hashAlgorithm.toLowerCase());
    }

    // For example, SHA384 becomes fragment "sha384" under the 2001/04 xmldsig-more prefix.
    hashAlgorithms = new String[] { "MD5", "SHA224", "SHA384" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm, "http://www.w3.org/2001/04/xmldsig-more#" + hashAlgorithm.toLowerCase());
    }

    hashAlgorithms = new String[] { "WHIRLPOOL" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm, "http://www.w3.org/2007/05/xmldsig-more#" + hashAlgorithm.toLowerCase());
    }

    // SHA256, SHA512 and RIPEMD160 go under the xmlenc prefix, not xmldsig-more like SHA224 and
    // SHA384 above.
    hashAlgorithms = new String[] { "SHA256", "SHA512", "RIPEMD160" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm, "http://www.w3.org/2001/04/xmlenc#" + hashAlgorithm.toLowerCase());
    }

    // using algorithm name "hashedWith" instead of "with" in GOV2.0
    tmp.put("SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
    // SHA1withRSA is put separately above because it uses the xmldsig prefix; the others get
    // "rsa-" plus the lower-cased digest, so SHA512withRSA gives fragment "rsa-sha512".
    hashAlgorithms = new String[] { "MD5", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "WHIRLPOOL" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm + "withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-" + hashAlgorithm.toLowerCase());
    }

    // Both spellings of RSA-PSS get the same URI, so findURI returns the same result whether or
    // not it rewrites "/PSS". For example, SHA256withRSA/PSS and SHA256withRSAandMGF1 both give
    // fragment "sha256-rsa-MGF1".
    hashAlgorithms = new String[] { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "WHIRLPOOL" };
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm + "withRSAandMGF1", "http://www.w3.org/2007/05/xmldsig-more#"
          + hashAlgorithm.toLowerCase() + "-rsa-MGF1");
      tmp.put(hashAlgorithm + "withRSA/PSS", "http://www.w3.org/2007/05/xmldsig-more#" + hashAlgorithm.toLowerCase()
          + "-rsa-MGF1");
    }

    // using algorithm name "hashedWith" instead of "with" in GOV2.0
    hashAlgorithms = new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "WHIRLPOOL" };
    // Only the CVC-ECDSA spelling is stored; findURI rewrites plain "ECDSA" names to it. MD5 has
    // no entry, so MD5withECDSA yields "-".
    for (String hashAlgorithm : hashAlgorithms) {
      tmp.put(hashAlgorithm + "withCVC-ECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-"
          + hashAlgorithm.toLowerCase());
    }

    // Bare names without a digest prefix; they match only by exact key.
    tmp.put("RSA/ECB/PKCS1Padding", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
    tmp.put("RSA/ECB/OAEP", "http://www.w3.org/2009/xmlenc11#rsa-oaep");
    tmp.put("RSA/PSS", "http://www.w3.org/2007/05/xmldsig-more#rsa-pss");

    // TODO can mapping to "http://www.w3.org/2009/xmlenc11#ECDH-ES" ???
    tmp.put("ECDH", "http://www.w3.org/2001/04/xmlenc#dh");

    tmp.put("ECIES", "http://www.w3.org/2010/xmlsec-ghc#ecies-kem");

    // Wrapped read-only so callers can't alter the shared table.
    MAP_JCE_URI = Collections.unmodifiableMap(tmp);
  }

  /**
   * find consults this table before the inherited lookup, so these six names always get these
   * identifiers with a null parameters field.
   */
  public static final Map<String, AlgorithmIdentifier> MAP_JCE_ALGORITHM_IDENTIFIER;
  static {
    final Map<String, AlgorithmIdentifier> tmp = new LinkedHashMap<String, AlgorithmIdentifier>();

    // using algorithm name "hashedWith" instead of "with" in GOV2.0
    // CVC ECDSA signature algorithms: object identifier only, algorithm parameters absent
    tmp.put("SHA1withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.1"), null));
    tmp.put("SHA224withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.2"), null));
    tmp.put("SHA256withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.3"), null));
    tmp.put("SHA384withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.4"), null));
    tmp.put("SHA512withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.5"), null));
    tmp.put("RIPEMD160withCVC-ECDSA",
        new AlgorithmIdentifier(new ASN1ObjectIdentifier("0.4.0.127.0.7.1.1.4.1.6"), null));

    MAP_JCE_ALGORITHM_IDENTIFIER = Collections.unmodifiableMap(tmp);

  }

  /**
   * Used by findMGF1ParameterSpec. Each digest is listed with and without a hyphen, so SHA-256 and
   * SHA256 both give MGF1ParameterSpec.SHA256; any other name, such as MD5, has no entry.
   */
  public static final Map<String, MGF1ParameterSpec> MAP_JCE_MGFPARAMETERSPEC;
  static {
    final Map<String, MGF1ParameterSpec> tmp = new LinkedHashMap<String, MGF1ParameterSpec>();

    tmp.put("SHA1", MGF1ParameterSpec.SHA1);
    tmp.put("SHA-1", MGF1ParameterSpec.SHA1);

    tmp.put("SHA256", MGF1ParameterSpec.SHA256);
    tmp.put("SHA-256", MGF1ParameterSpec.SHA256);

    tmp.put("SHA384", MGF1ParameterSpec.SHA384);
    tmp.put("SHA-384", MGF1ParameterSpec.SHA384);

    tmp.put("SHA512", MGF1ParameterSpec.SHA512);
    tmp.put("SHA-512", MGF1ParameterSpec.SHA512);

    MAP_JCE_MGFPARAMETERSPEC = Collections.unmodifiableMap(tmp);
  }

  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private OCFDefaultAlgorithmFinder() {}

  /**
   * synchronized makes the null check and the creation atomic, so concurrent first calls still
   * share one instance.
   */
  public static synchronized OCFDefaultAlgorithmFinder getInstance() {
    if (singletonInstance == null) {
      singletonInstance = new OCFDefaultAlgorithmFinder();
    }
    return singletonInstance;
  }

  /**
   * Normalises the name, checks the local CVC-ECDSA table, then delegates. "/PSS" is always
   * rewritten here: SHA256hashedWithRSA/PSS becomes SHA256withRSA/PSS, then SHA256withRSAandMGF1,
   * before super.find. Unlike findURI, plain ECDSA names are not turned into CVC-ECDSA, so
   * SHA256withECDSA goes straight to the superclass.
   */
  @Override
  public AlgorithmIdentifier find(String lAlgName) {
    String algName = lAlgName;

    // using algorithm name "hashedWith" instead of "with" in GOV2.0
    if ((algName != null) && algName.contains("hashedWith")) {
      // replaceAll takes a regex, but neither "hashedWith" nor "/PSS" holds special characters, so
      // the match is literal.
      algName = algName.replaceAll("hashedWith", "with");
    }
    if ((algName != null) && algName.contains("/PSS")) {
      algName = algName.replaceAll("/PSS", "andMGF1");
    }

    if (MAP_JCE_ALGORITHM_IDENTIFIER.containsKey(algName)) {
      return MAP_JCE_ALGORITHM_IDENTIFIER.get(algName);
    }
    try {
      return super.find(algName);
    } catch (IllegalArgumentException e) {
      // a name without an identifier (e.g. WHIRLPOOLwithRSA) has none, as findURI gives "-",
      // instead of dropping every algorithm of the card key
      return null;
    }
  }

  /**
   * Returns the URI for a JCE name, or "-" when no key matches, including for null input, since
   * LinkedHashMap lookups accept null. Trace: SHA256hashedWithECDSA becomes SHA256withECDSA, then
   * SHA256withCVC-ECDSA, which maps to fragment "ecdsa-sha256".
   */
  public String findURI(String lAlgName) {
    String algName = lAlgName;

    // using algorithm name "hashedWith" instead of "with" in GOV2.0
    if ((algName != null) && algName.contains("hashedWith")) {
      algName = algName.replaceAll("hashedWith", "with");
    }
    // The rewrite is skipped when the name is already a key, so "RSA/PSS" keeps its own rsa-pss
    // URI instead of becoming the unlisted "RSAandMGF1".
    if ((algName != null) && algName.contains("/PSS") && !MAP_JCE_URI.containsKey(algName)) {
      algName = algName.replaceAll("/PSS", "andMGF1");
    }

    // Names that already say CVC-ECDSA are left alone; without this guard SHA1withCVC-ECDSA would
    // become SHA1withCVC-CVC-ECDSA and miss.
    if ((algName != null) && !algName.contains("CVC-ECDSA")) {
      if ((algName != null) && algName.contains("ECDSA")) {
        algName = algName.replaceAll("ECDSA", "CVC-ECDSA");
      }
    }

    String uri = MAP_JCE_URI.get(algName);
    if (uri == null) {
      uri = "-";
    }
    return uri;
  }

  /**
   * Exact-key lookup; returns null for unlisted or null names, so callers must handle a missing
   * spec.
   */
  public MGF1ParameterSpec findMGF1ParameterSpec(String sHashAlgorithmIdentifier) {
    return MAP_JCE_MGFPARAMETERSPEC.get(sHashAlgorithmIdentifier);
  }

}
