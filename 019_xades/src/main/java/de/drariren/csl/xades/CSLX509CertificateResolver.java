/*
 * Takes part in Apache Santuario key resolution. It claims ds:X509Data elements, reads the
 * certificate from their first ds:X509Certificate child through CSLXML509Certificate, and derives
 * the public key from that certificate. Secret and private keys are never resolved.
 */
package de.drariren.csl.xades;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;

/**
 * Resolves the certificate of a ds:X509Data element of ds:KeyInfo through {@link CSLXML509Certificate}.
 */
public class CSLX509CertificateResolver extends KeyResolverSpi {

  @Override
  protected boolean engineCanResolve(Element element, String baseURI, StorageResolver storage) {
    // Only the element's name and namespace are checked. An X509Data without certificate children
    // is still claimed, and the resolve methods then return null.
    return XMLUtils.elementIsInSignatureSpace(element, Constants._TAG_X509DATA);
  }

  @Override
  protected PublicKey engineResolvePublicKey(Element element, String baseURI, StorageResolver storage,
                                             boolean secureValidation) throws KeyResolverException {
    X509Certificate cert = engineResolveX509Certificate(element, baseURI, storage, secureValidation);
    // A null certificate, from an X509Data without certificates, gives a null key instead of an
    // exception.
    return cert == null ? null : cert.getPublicKey();
  }

  @Override
  protected X509Certificate engineResolveX509Certificate(Element element, String baseURI, StorageResolver storage,
                                                         boolean secureValidation) throws KeyResolverException {
    // Scanning starts at the first child and walks its siblings. Only direct children named
    // X509Certificate in the signature namespace are collected; other X509Data children, such as
    // X509IssuerSerial, are passed over.
    Element[] certs = XMLUtils.selectDsNodes(element.getFirstChild(), Constants._TAG_X509CERTIFICATE);
    if (certs == null || certs.length == 0) {
      return null;
    }
    try {
      // The first certificate of X509Data is the one of the key.
      return new CSLXML509Certificate(certs[0], baseURI).getX509Certificate();
    } catch (XMLSecurityException e) {
      // A certificate that cannot be parsed is reported as a KeyResolverException, the only
      // checked exception this method declares.
      throw new KeyResolverException(e);
    }
  }

  @Override
  protected SecretKey engineResolveSecretKey(Element element, String baseURI, StorageResolver storage,
                                             boolean secureValidation) {
    return null;
  }

  @Override
  protected PrivateKey engineResolvePrivateKey(Element element, String baseURI, StorageResolver storage,
                                               boolean secureValidation) {
    return null;
  }
}
