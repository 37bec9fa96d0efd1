/*
 * Holds a certificate reference made of a digest algorithm, a digest value, an issuer name, a
 * serial number and a URI. It decides whether a certificate is the referenced one by digesting the
 * certificate's encoding. The second constructor maps a report-model digest algorithm onto the
 * algorithm-identifier library by its JCA name.
 */
package de.drariren.csl.validation;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.uom.validate.commons.CertificateReference;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Reference to a certificate by digest, optionally with issuer and serial number.
 */
public class CertificateReferenceImpl implements CertificateReference
{

  /**
   * Null when the report model gave no algorithm or no JCA name; isReferenced then always answers
   * false.
   */
  private final DigestAlgorithm digestAlgorithm;

  private final byte[] digestValue;

  private final String issuerName;

  private final BigInteger serialNumber;

  private final String uri;

  public CertificateReferenceImpl(DigestAlgorithm digestAlgorithm, byte[] digestValue, String issuerName,
                                  BigInteger serialNumber, String uri)
  {
    this.digestAlgorithm = digestAlgorithm;
    this.digestValue = digestValue;
    this.issuerName = issuerName;
    this.serialNumber = serialNumber;
    this.uri = uri;
  }

  /**
   * Reference whose digest algorithm is given as report model object.
   */
  public CertificateReferenceImpl(de.drariren.csl.validate.svp.DigestAlgorithm digestAlgorithm, byte[] digestValue,
                                  String issuerName, BigInteger serialNumber, String uri)
  {
    // A null model algorithm, or one without a JCA name, gives a null algorithm instead of failing
    // here.
    this(digestAlgorithm == null || digestAlgorithm.getJCAName() == null ? null
      : AlgorithmService.getDigestForJCAName(digestAlgorithm.getJCAName()), digestValue, issuerName, serialNumber, uri);
  }

  @Override
  public String getUri()
  {
    return uri;
  }

  @Override
  public DigestAlgorithm getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  @Override
  public byte[] getDigestValue()
  {
    return digestValue;
  }

  public String getIssuerName()
  {
    return issuerName;
  }

  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  @Override
  public boolean isReferenced(Certificate certificate)
  {
    // Without a certificate, an algorithm or an expected digest there is nothing to compare, so
    // the answer is false.
    if (certificate == null || digestAlgorithm == null || digestValue == null)
    {
      return false;
    }
    // The serial is checked only when it is known and the certificate is X.509; any other
    // certificate goes straight to the digest test.
    if (serialNumber != null && certificate instanceof X509Certificate
        && !serialNumber.equals(((X509Certificate)certificate).getSerialNumber()))
    {
      return false;
    }
    try
    {
      // The certificate's encoding is digested with the reference's algorithm and compared byte
      // for byte; for SHA-256, all 32 bytes must be equal.
      return MessageDigest.isEqual(digestValue,
                                   MessageDigest.getInstance(digestAlgorithm.getJCAName()).digest(certificate.getEncoded()));
    }
    catch (NoSuchAlgorithmException | CertificateEncodingException e)
    {
      // An unknown JCA name or a certificate that cannot be encoded counts as no match instead of
      // an error.
      return false;
    }
  }
}
