/*
 * Builds a small RSA hierarchy for each instance: a self-signed CA and two end-entity certificates
 * it signs, one of them marked for time-stamping. issue creates each certificate, configuration
 * trusts the CA, and cms produces CMS signatures by the signer. The static timestampToken acts as
 * a time-stamping authority for whatever certificate and key it is given, so tests can also stamp
 * with an unsuitable certificate.
 */
package de.drariren.csl.validation;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Keys and certificates made for the tests: a CA, a signer and a time-stamping unit issued by it.
 */
public final class TestPki
{

  public final KeyPair caKey;

  public final X509Certificate caCert;

  public final KeyPair signerKey;

  public final X509Certificate signerCert;

  public final KeyPair tsaKey;

  public final X509Certificate tsaCert;

  public TestPki() throws Exception
  {
    // One 2048-bit RSA generator produces all three key pairs.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    caKey = kpg.generateKeyPair();
    signerKey = kpg.generateKeyPair();
    tsaKey = kpg.generateKeyPair();
    // The CA certificate is self-signed; the other two name CN=Test CA as issuer and are signed
    // with the CA private key, so they chain to it.
    caCert = issue("CN=Test CA", caKey.getPublic(), "CN=Test CA", caKey.getPrivate(), true, false);
    signerCert = issue("CN=Test Signer", signerKey.getPublic(), "CN=Test CA", caKey.getPrivate(), false, false);
    tsaCert = issue("CN=Test TSA", tsaKey.getPublic(), "CN=Test CA", caKey.getPrivate(), false, true);
  }

  /**
   * Issues a certificate for key under subject, signed by issuerKey with SHA256withRSA, so
   * issuerKey must be an RSA key. The serial adds the subject's hash to the current time, so
   * certificates issued in the same millisecond differ unless their subject hashes are equal.
   * Validity runs from one hour ago to 365 days ahead.
   */
  static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca,
                                       boolean tsa)
    throws Exception
  {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                                                                    BigInteger.valueOf(now + subject.hashCode()),
                                                                    new Date(now - 3600_000L),
                                                                    new Date(now + 365L * 86400_000L),
                                                                    new X500Name(subject), key);
    // Basic constraints are always present and critical; ca false makes the certificate unfit to
    // issue others.
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (tsa)
    {
      // Only time-stamping certificates carry the critical extended key usage for time-stamping.
      b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    }
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
      .build(issuerKey)));
  }

  /**
   * @return a configuration trusting the test CA
   */
  public Configuration configuration()
  {
    // Only the CA is trusted; signer and TSA certificates must be chained to it.
    Configuration c = new Configuration();
    c.getTrustedCertificates().add(caCert);
    return c;
  }

  /**
   * @return a CMS signature of the signer over the content, encapsulating it or detached
   */
  public byte[] cms(byte[] content, boolean encapsulate) throws Exception
  {
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    // SHA-256 digests and an RSA signature by the signer key; the signer certificate identifies
    // the signer and is also put into the certificate set.
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKey.getPrivate()), signerCert));
    gen.addCertificates(new JcaCertStore(List.of(signerCert)));
    // encapsulate true embeds the content in the structure; false leaves it out, so a verifier
    // needs the content separately.
    return gen.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
  }

  /**
   * @return a time-stamp token over the data (SHA-256 imprint), made here in the role of a TSA with the given
   *         certificate
   */
  public static byte[] timestampToken(byte[] data, X509Certificate cert, PrivateKey key) throws Exception
  {
    // Token content: the fixed policy OID, a SHA-256 imprint over data, serial 1 and the current
    // time as generation time; the remaining optional fields are left out.
    TSTInfo info = new TSTInfo(new ASN1ObjectIdentifier("1.2.3.4"),
                               new MessageImprint(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                                                  MessageDigest.getInstance("SHA-256").digest(data)),
                               new ASN1Integer(1), new ASN1GeneralizedTime(new Date()), null, null, null, null, null);
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    // Signed with SHA256withRSA by the given key and certificate, whatever usages that certificate
    // has.
    gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
    gen.addCertificates(new JcaCertStore(List.of(cert)));
    // The TSTInfo is encapsulated under its own content type, since a time-stamp token must carry
    // it inside the structure.
    return gen.generate(new CMSProcessableByteArray(PKCSObjectIdentifiers.id_ct_TSTInfo, info.getEncoded()), true)
      .getEncoded();
  }
}
