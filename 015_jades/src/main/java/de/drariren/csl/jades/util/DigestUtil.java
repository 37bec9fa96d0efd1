package de.drariren.csl.jades.util;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.drariren.csl.jades.JAdESCertificateReference;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.utils.SignatureAttributesUtils;
import de.drariren.csl.validate.svp.CertIDListType;
import de.drariren.csl.validate.svp.CertIDType;
import de.drariren.csl.validate.svp.DigestAlgorithm;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validation.CertificateReferenceImpl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * Static helpers that turn JAdES algorithm names and certificate references into SVP report
 * objects.
 */
public class DigestUtil
{
  private static final ObjectFactory svpFactory = new ObjectFactory();

  private DigestUtil()
  {}

  /**
   * Maps a JSON Web Signature algorithm name to a digest algorithm object.
   * The JWS algorithm name is mapped to a JCA algorithm name, an object is created
   * with details from the algorithm service and returned. If the algorithm service does not
   * know the algorithm, a plain object with the name is returned.
   */
  public static DigestAlgorithm getDigestAlgorithmForJwsName(String digAlgJwsName)
  {
    // If the JWS name has no JCA mapping, or the JCA name is unknown to the algorithm service, the
    // fallback below runs, so this method never returns null.
    String digAlgJcaName = JsonWebSignatureHelper.mapJWSAlgoToJCA(digAlgJwsName);

    if (digAlgJcaName != null)
    {
      de.dalrefen.algorithm_identifier.DigestAlgorithm hashAlgorithm = AlgorithmService.getDigestForJCAName(digAlgJcaName);
      if (hashAlgorithm != null)
      {
        return SVPFactory.createDigestAlgorithm(hashAlgorithm);
      }
    }

    // The fallback carries the JWS name as passed, not a JCA name, so the requested algorithm
    // stays visible in the result.
    DigestAlgorithm digestAlgorithm = new DigestAlgorithm();
    digestAlgorithm.setName(digAlgJwsName);
    return digestAlgorithm;
  }

  /**
   * Creates a digest algorithm object from a JCA name.
   * An object is created
   * with details from the algorithm service and returned. If the algorithm service does not
   * know the algorithm, a plain object with the name is returned.
   */
  public static DigestAlgorithm getDigestAlgorithmForJcaName(String digAlgJcaName)
  {
    // The result is never null: an unknown name still yields an object carrying that name.
    de.dalrefen.algorithm_identifier.DigestAlgorithm hashAlgorithm = AlgorithmService.getDigestForJCAName(digAlgJcaName);
    if (hashAlgorithm != null)
    {
      return SVPFactory.createDigestAlgorithm(hashAlgorithm);
    }

    DigestAlgorithm digestAlgorithm = new DigestAlgorithm();
    digestAlgorithm.setName(digAlgJcaName);
    return digestAlgorithm;
  }

  /**
   * Gets or creates the signing certificate reference list. A newly created list is
   * assigned to the signature before it is returned.
   */
  public static List<CertificateReference> getSignCertRefs(JAdESSignature jadesSignature)
  {
    // The list is created lazily and stored on the signature, so later callers add to the same
    // list.
    List<CertificateReference> signCertRefs = jadesSignature.getSigningCertificateReferences();
    if (signCertRefs == null)
    {
      signCertRefs = new ArrayList<>();
      jadesSignature.setSigningCertificateReferences(signCertRefs);
    }
    return signCertRefs;
  }

  /**
   * Generates the issuer/serial bytes of a certificate.
   *
   * @return IssuerSerial bytes in DER encoding (or {@code null} on failure)
   */
  public static byte[] getIssuerSerialBytes(X509Certificate x509Cert)
  {
    try
    {
      // A null from getIssuerSerial raises an exception here that is caught, so every failure ends
      // in a null return.
      return getIssuerSerial(x509Cert).getEncoded(ASN1Encoding.DER);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Wraps the issuer DN as a single directoryName GeneralName next to the serial number. Returns
   * null if any step throws.
   */
  public static IssuerSerial getIssuerSerial(X509Certificate x509Cert)
  {
    try
    {
      GeneralNames gns = new GeneralNames(new GeneralName(X500Name.getInstance(x509Cert.getIssuerX500Principal().getEncoded())));
      return new IssuerSerial(gns, x509Cert.getSerialNumber());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Appends one CertID to the signed "signingCertificate" attribute and creates that attribute on
   * first use. Repeated calls add further entries without any duplicate check.
   */
  public static void addSigningCertificateReferenceToSvp(JAdESSignature jadesSignature,
                                                         JAdESCertificateReference jadesCertRef)
  {
    SignatureAttributesType signatureAttributes = getSignatureAttributes(jadesSignature);
    
    CertIDListType signCertIDListType = SignatureAttributesUtils.findByNameAndType(
      "signingCertificate", CertIDListType.class, signatureAttributes
        .getSigningTimeOrSigningCertificateOrDataObjectFormat());
    // The attribute is created only when none is found, so all references share one CertID list.
    if (signCertIDListType == null)
    {
      signCertIDListType = new CertIDListType();
      signCertIDListType.setSigned(true);
      signatureAttributes
        .getSigningTimeOrSigningCertificateOrDataObjectFormat()
        .add(svpFactory.createSignatureAttributesTypeSigningCertificate(
          signCertIDListType));
    }

    List<CertIDType> certRefList = signCertIDListType.getCertID();
    
    CertIDType signCertID = new CertIDType();
    // This may be null when the reference has no usable digest algorithm.
    signCertID.setDigestMethod(getDigestAlgorithm(jadesCertRef));
    signCertID.setDigestValue(jadesCertRef.getDigestValue());
    certRefList.add(signCertID);
  }

  private static SignatureAttributesType getSignatureAttributes(JAdESSignature jadesSignature)
  {
    // Created lazily and stored on the signature, so repeated calls share one attributes object.
    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
    if (signatureAttributes == null)
    {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributes);
    }
    return signatureAttributes;
  }

  /**
   * Creates the digest algorithm object of a certificate reference.
   *
   * @return the digest algorithm or {@code null} on failure
   */
  private static DigestAlgorithm getDigestAlgorithm(CertificateReferenceImpl certRefImpl)
  {
    try
    {
      // A missing digest algorithm makes this call throw, and that turns into a null return.
      return getDigestAlgorithmForJcaName(certRefImpl.getDigestAlgorithm().getJCAName());
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
