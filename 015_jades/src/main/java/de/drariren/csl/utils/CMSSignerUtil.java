/*
 * Copies what a CMS SignerInformation carries into a BaseSignature: every certificate of the CMS
 * as an attachment, the one matching the signer id as signing certificate, the signature value,
 * the signature algorithm and what was signed. With signed attributes present, the encoded
 * attributes are the signed content, and the real content becomes one content part checked against
 * the messageDigest attribute. Without them, the content itself is the signed content and no part
 * is added.
 */
package de.drariren.csl.utils;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.core.impl.BaseSignedContentPart;
import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;

/**
 * Fills a signature object from a CMS signer: signature value and algorithm, the signed attributes as
 * signed content, the signing certificate and the certificates of the CMS, and the content (or the
 * encapsulated content) against the message digest attribute.
 */
public final class CMSSignerUtil
{

  private CMSSignerUtil()
  {
  }

  /**
   * content may be null for an attached signature; the encapsulated content of the CMS is then
   * used instead.
   */
  public static void fill(BaseSignature signature, CMSSignedData cms, SignerInformation signer, Document content,
                          AlgorithmManager algorithmManager) throws IOException, CertificateException
  {
    // Certificates are built by the provider named by CryptoProviderUtil.
    JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(CryptoProviderUtil.getProviderName());
    Set<SignatureValidationDataAttachment<X509Certificate>> certs = new HashSet<>();
    // A null selector matches every certificate in the store.
    for (X509CertificateHolder holder : cms.getCertificates().getMatches(null))
    {
      X509Certificate cert = converter.getCertificate(holder);
      certs.add(new SignatureValidationDataAttachmentImpl<>(cert));
      // If several certificates match the signer id, the last one set wins.
      if (signer.getSID().match(holder))
      {
        signature.setSigningCertificate(new X509CertificateImpl(cert));
      }
    }
    signature.setAttachedCertificates(certs);
    signature.setSignatureValue(signer.getSignature());
    // The BouncyCastle name comes as, for example, SHA256WITHRSA; the replace turns it into
    // SHA256withRSA, the spelling that is passed to AlgorithmService.
    String name = new DefaultCMSSignatureAlgorithmNameGenerator()
      .getSignatureName(signer.getDigestAlgorithmID(),
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.getEncryptionAlgOID())))
      .replace("WITH", "with");
    signature.setSignatureAlgorithm(AlgorithmService.getSignatureForName(name));
    Document signedContent = content;
    // Caller-supplied content wins; otherwise the encapsulated content is used, which the cast
    // expects to be held as a byte array. If both are absent, signedContent stays null.
    if (signedContent == null && cms.getSignedContent() != null)
    {
      signedContent = new ByteArrayDocument((byte[])cms.getSignedContent().getContent());
    }
    List<BaseSignedContentPart> parts = new ArrayList<>();
    if (signer.getSignedAttributes() != null)
    {
      // The signature value is computed over these encoded attributes, not over the content, so
      // they are what the signature covers.
      signature.setSignedContent(new ByteArrayDocument(signer.getEncodedSignedAttributes()));
      Attribute md = signer.getSignedAttributes().get(CMSAttributes.messageDigest);
      // Without a messageDigest attribute the part gets a null digest; otherwise it gets the
      // octets of the attribute's first value.
      byte[] digest = md == null ? null
        : ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets();
      // The digest algorithm is looked up by the signer's digest OID alone.
      parts.add(new BaseSignedContentPart(signedContent, digest, algorithmManager.getDigestAlgorithmByJcaOidOrUrl(null,
                                                                                                             signer.getDigestAlgOID(),
                                                                                                             null)));
    }
    else
    {
      signature.setSignedContent(signedContent);
    }
    // The list stays empty when there are no signed attributes.
    signature.setSignedContentParts(parts);
  }
}
