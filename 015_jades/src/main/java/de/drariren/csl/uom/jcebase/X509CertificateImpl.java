/*
 * Presents another X509Certificate as its own by forwarding each overridden method to the wrapped
 * instance, so checks, encodings and signature verification all act on that certificate. equals
 * and hashCode are inherited from Certificate, which compares encoded forms, so the wrapper equals
 * any certificate with the same encoding. Methods not overridden here run X509Certificate's own
 * implementations on this object.
 */
package de.drariren.csl.uom.jcebase;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * X.509 certificate wrapping another one.
 */
public class X509CertificateImpl extends X509Certificate
{

  private static final long serialVersionUID = 1L;

  /**
   * The target of every forwarded call; a null value is accepted here and only shows up as a
   * NullPointerException on the first call.
   */
  private final X509Certificate cert;

  public X509CertificateImpl(X509Certificate cert)
  {
    this.cert = cert;
  }

  /**
   * Declared as Object, so callers must cast to use the wrapped certificate directly.
   */
  public Object getWrappedCertificate()
  {
    return cert;
  }

  /**
   * Checks against the current time; the overload below takes an explicit date.
   */
  @Override
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
  {
    cert.checkValidity();
  }

  @Override
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
  {
    cert.checkValidity(date);
  }

  @Override
  public int getVersion()
  {
    return cert.getVersion();
  }

  @Override
  public BigInteger getSerialNumber()
  {
    return cert.getSerialNumber();
  }

  /**
   * Returns the wrapped X500Principal rather than the wrapped getIssuerDN result, so both issuer
   * getters give the same object type.
   */
  @Override
  public Principal getIssuerDN()
  {
    return cert.getIssuerX500Principal();
  }

  @Override
  public X500Principal getIssuerX500Principal()
  {
    return cert.getIssuerX500Principal();
  }

  /**
   * Like getIssuerDN, this answers with the wrapped X500Principal.
   */
  @Override
  public Principal getSubjectDN()
  {
    return cert.getSubjectX500Principal();
  }

  @Override
  public X500Principal getSubjectX500Principal()
  {
    return cert.getSubjectX500Principal();
  }

  @Override
  public Date getNotBefore()
  {
    return cert.getNotBefore();
  }

  @Override
  public Date getNotAfter()
  {
    return cert.getNotAfter();
  }

  /**
   * The DER of the signed part, which verification checks against getSignature using the algorithm
   * named by getSigAlgName.
   */
  @Override
  public byte[] getTBSCertificate() throws CertificateEncodingException
  {
    return cert.getTBSCertificate();
  }

  @Override
  public byte[] getSignature()
  {
    return cert.getSignature();
  }

  @Override
  public String getSigAlgName()
  {
    return cert.getSigAlgName();
  }

  @Override
  public String getSigAlgOID()
  {
    return cert.getSigAlgOID();
  }

  @Override
  public byte[] getSigAlgParams()
  {
    return cert.getSigAlgParams();
  }

  @Override
  public boolean[] getIssuerUniqueID()
  {
    return cert.getIssuerUniqueID();
  }

  @Override
  public boolean[] getSubjectUniqueID()
  {
    return cert.getSubjectUniqueID();
  }

  @Override
  public boolean[] getKeyUsage()
  {
    return cert.getKeyUsage();
  }

  /**
   * -1 for a certificate that is not a CA, otherwise the path length constraint, as the wrapped
   * certificate reports it.
   */
  @Override
  public int getBasicConstraints()
  {
    return cert.getBasicConstraints();
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException
  {
    return cert.getEncoded();
  }

  /**
   * Verification is done by the wrapped certificate with its own provider choice; its exceptions
   * pass through unchanged.
   */
  @Override
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
    NoSuchProviderException, SignatureException
  {
    cert.verify(key);
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException
  {
    cert.verify(key, sigProvider);
  }

  /**
   * Prints the wrapped certificate's text, so the output gives no sign of the wrapper.
   */
  @Override
  public String toString()
  {
    return cert.toString();
  }

  @Override
  public PublicKey getPublicKey()
  {
    return cert.getPublicKey();
  }

  @Override
  public boolean hasUnsupportedCriticalExtension()
  {
    return cert.hasUnsupportedCriticalExtension();
  }

  @Override
  public Set<String> getCriticalExtensionOIDs()
  {
    return cert.getCriticalExtensionOIDs();
  }

  @Override
  public Set<String> getNonCriticalExtensionOIDs()
  {
    return cert.getNonCriticalExtensionOIDs();
  }

  /**
   * Takes the dotted OID string and returns the extension's DER OCTET STRING, or null when the
   * certificate has no such extension.
   */
  @Override
  public byte[] getExtensionValue(String oid)
  {
    return cert.getExtensionValue(oid);
  }
}
