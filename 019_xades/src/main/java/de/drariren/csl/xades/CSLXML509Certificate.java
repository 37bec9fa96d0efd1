/*
 * Wraps an XML Signature X509Certificate element and decodes its bytes into a Java X509Certificate
 * with a certificate factory from CryptoProviderUtil. Any decoding or provider failure is reported
 * as XMLSecurityException.
 */
package de.drariren.csl.xades;

import de.drariren.csl.utils.CryptoProviderUtil;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.w3c.dom.Element;

public class CSLXML509Certificate extends XMLX509Certificate {

  /**
   * @param element the element
   * @param baseURI the base uri;
   * @throws XMLSecurityException if an error occurred
   */
  public CSLXML509Certificate(Element element, String baseURI) throws XMLSecurityException {
    super(element, baseURI);
  }

  public X509Certificate getX509Certificate() throws XMLSecurityException {
    try {
      byte[] certbytes = getCertificateBytes();
      // The factory comes from CryptoProviderUtil, so the provider that parses the bytes is chosen
      // there; a missing provider shows up as NoSuchProviderException.
      CertificateFactory certFact = CryptoProviderUtil.getCertificateFactoryInstance("X.509");
      X509Certificate cert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(certbytes));

      if (cert == null) {
        return null;
      }
      return cert;
    } catch (CertificateException | NoSuchProviderException e) {
      // Decoding errors and provider lookup errors both leave as XMLSecurityException, the only
      // checked exception this method declares.
      throw new XMLSecurityException(e);
    }
  }
}
