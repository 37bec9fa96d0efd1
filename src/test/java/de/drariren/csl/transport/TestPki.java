/*
 * Generates one key pair of the given algorithm with a self-signed certificate for it, and on
 * request packs both into an in-memory PKCS#12 key store.
 */
package de.drariren.csl.transport;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys with self-signed certificates.
 */
public final class TestPki
{
  public final KeyPair keyPair;

  public final X509Certificate certificate;

  public TestPki(String algorithm, String cn) throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
    // EC keys get 256 bits and any other algorithm 2048; the signature algorithm below is chosen
    // by the same test.
    kpg.initialize("EC".equals(algorithm) ? 256 : 2048);
    keyPair = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=" + cn);
    long now = System.currentTimeMillis();
    // Subject and issuer are the same name, the serial is the current time in milliseconds, and
    // validity runs from one minute ago to one day ahead.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
        new Date(now + 86400000L), name, keyPair.getPublic());
    certificate = new JcaX509CertificateConverter().getCertificate(builder.build(
        new JcaContentSignerBuilder("EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA").build(keyPair.getPrivate())));
  }

  /**
   * @return a PKCS#12 key store holding the key under the alias "key", password "secret"
   */
  public KeyStore keyStore() throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with null input creates an empty store that entries can then be added to.
    ks.load(null, null);
    ks.setKeyEntry("key", keyPair.getPrivate(), "secret".toCharArray(), new X509Certificate[] {certificate});
    return ks;
  }
}
