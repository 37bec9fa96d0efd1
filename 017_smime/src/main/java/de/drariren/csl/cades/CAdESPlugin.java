/*
 * Parses CMS signed data into one CMSSignature per signer and supplies the CAdES parts of
 * validation: result structures, context, criteria and data extractor. parseDocument reads the
 * whole signature and picks the signed content. createSignature fills each signer through
 * CMSSignerUtil and the signing-time, signing-certificate-v2 and signature-time-stamp attributes,
 * then recurses into counter signatures. Time-stamps and counter signatures both cover the
 * signer's signature value, so that value is passed to them as their content.
 * getAllKnownCustomPlugins lists two criteria: signing-certificate references and counter
 * signatures.
 */
package de.drariren.csl.cades;

import de.drariren.csl.ades.AdESDataExtractor;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.docs.StreamProviderDocument;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.DateType;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.utils.CMSSignerUtil;
import de.drariren.csl.validate.svp.CAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.CertificateReferenceImpl;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.criteria.CheckCounterSignatures;
import de.drariren.csl.validation.criteria.CheckSigningCertificateReferences;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;
import de.drariren.csl.validation.tsp.TSPParser;
import de.drariren.csl.validation.tsp.TimestampedObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Validation plugin for CMS (CAdES) signatures, attached or detached (the content then is the first
 * detached content of the signed data or, for a signature in a container, the data object the container
 * holds beside it). Signature time-stamps (CAdES-T) are validated by the TSP plugin.
 */
@PluginType(id = Plugin.PluginID.VALIDATE_CADES, type = ValidatePlugin.class)
public class CAdESPlugin
  extends AbstractDocumentPlugin<CAdESDocument, CMSSignature, ObjectValidationResult, CAdESSignatureValidationResult, SignatureValidationContext>
{

  public CAdESPlugin()
  {
    // Registers the CMS signature and S/MIME-style MIME types in the base class's
    // supportedMimeTypes, matching the p7s and p7m extensions offered below.
    super(CMSSignature.class, SignatureValidationContext.class);
    supportedMimeTypes.add("application/pkcs7-signature");
    supportedMimeTypes.add("application/pkcs7-mime");
  }

  @Override
  public CAdESDocument parseDocument(SignedData doc, TempDataManager tempDataManager) throws ValidatePluginException
  {
    try (InputStream in = doc.getSignature().getInputStream())
    {
      // The whole signature is read into memory, since CMSSignedData is built from the bytes and
      // any attached content comes with them.
      CMSSignedData cms = new CMSSignedData(in.readAllBytes());
      List<? extends Document> contents = doc.getContents();
      // Only the first given document serves as content; further entries of the list are not used.
      Document content = contents == null || contents.isEmpty() ? null : contents.get(0);
      // The container is searched only when no content is passed and the CMS carries none itself,
      // that is, for a detached signature read on its own.
      if (content == null && cms.getSignedContent() == null)
      {
        content = containerContent(doc.getSignature());
      }
      List<CMSSignature> signatures = new ArrayList<>();
      for (SignerInformation signer : cms.getSignerInfos().getSigners())
      {
        // Each top-level signer becomes its own signature, and all of them share the same content.
        signatures.add(createSignature(cms, signer, content));
      }
      CAdESDocument res = new CAdESDocument();
      res.setName(doc.getSignature().getName());
      res.setSignatures(signatures);
      return res;
    }
    catch (Exception e)
    {
      // Any failure, from an unreadable stream to a malformed attribute in any signer, rejects the
      // whole document as not a CMS signature.
      throw new ValidatePluginException(this, "Not a CMS signature", e);
    }
  }

  private CMSSignature createSignature(CMSSignedData cms, SignerInformation signer, Document content)
    throws Exception
  {
    CMSSignature sig = new CMSSignature();
    // CMSSignerUtil fills the common signer fields first; the attribute-derived fields below are
    // then set on top of them.
    CMSSignerUtil.fill(sig, cms, signer, content, configuration.getAlgorithmManager());
    AttributeTable attrs = signer.getSignedAttributes();
    if (attrs != null)
    {
      Attribute time = attrs.get(CMSAttributes.signingTime);
      if (time != null)
      {
        // Only the first value of the signing-time attribute is read, and it is typed as a claimed
        // time because the signer asserts it.
        sig.setSigningTime(SVPFactory.createTypedDate(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate(),
                                                      DateType.CLAIMED_SIGNING_TIME));
      }
      Attribute scv2 = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
      if (scv2 != null)
      {
        List<CertificateReference> refs = new ArrayList<>();
        // Each ESSCertIDv2 becomes a reference made of the hash algorithm looked up by OID, the
        // certificate hash and, only when IssuerSerial is present, the serial number.
        for (ESSCertIDv2 id : SigningCertificateV2.getInstance(scv2.getAttrValues().getObjectAt(0)).getCerts())
        {
          refs.add(new CertificateReferenceImpl(configuration.getAlgorithmManager()
            .getDigestAlgorithmByJcaOidOrUrl(null, id.getHashAlgorithm().getAlgorithm().getId(), null), id.getCertHash(),
                                                null, id.getIssuerSerial() == null ? null
                                                  : id.getIssuerSerial().getSerial().getValue(), null));
        }
        sig.setSigningCertificateReferences(refs);
      }
    }
    AttributeTable unsigned = signer.getUnsignedAttributes();
    // getUnsignedAttributes gives null for a signer without unsigned attributes, hence the guard
    // before the lookup.
    Attribute tst = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    if (tst != null)
    {
      List<TimestampedObject> timestamps = new ArrayList<>();
      // One attribute may hold several tokens; each is parsed on its own and the time-stamps of
      // all of them are collected.
      for (ASN1Encodable token : tst.getAttrValues())
      {
        try
        {
          // The time-stamped content is the signer's signature value, which is what a CAdES
          // signature time-stamp covers.
          timestamps.addAll(new TSPParser(configuration.getAlgorithmManager())
            .parse(token.toASN1Primitive().getEncoded(), new ByteArrayDocument(signer.getSignature()),
                   TimestampedObject::new));
        }
        catch (Exception e)
        {
          // A broken token is logged and skipped, so the other tokens and the signature itself are
          // still returned.
          logger.error("Can't parse signature time-stamp token", e);
        }
      }
      sig.setSignatureTimestamps(timestamps);
    }
    List<CMSSignature> counterSignatures = new ArrayList<>();
    // Counter signatures sign the parent's signature value, so that value is their content; the
    // recursion follows nested counter signatures to any depth, and the loop does nothing when
    // there are none.
    for (SignerInformation cs : signer.getCounterSignatures().getSigners())
    {
      counterSignatures.add(createSignature(cms, cs, new ByteArrayDocument(signer.getSignature())));
    }
    sig.setCounterSignatures(counterSignatures);
    return sig;
  }

  /**
   * The content of a detached signature in a container, resolved as the XAdES plugin resolves its
   * references: a signature under META-INF/ signs the container's one data object (ASiC-S), the entry
   * outside META-INF/ other than "mimetype".
   */
  private static Document containerContent(Document signature)
  {
    ReferenceResolver resolver = signature.getReferenceResolver();
    // Without a resolver, or with a signature outside META-INF/, there is no container to look in,
    // so the content stays null.
    if (resolver == null || signature.getName() == null || !signature.getName().startsWith("META-INF/"))
    {
      return null;
    }
    List<String> dataObjects = new ArrayList<>();
    for (String uri : resolver.getResolvableURIs())
    {
      if (!uri.startsWith("META-INF/") && !"mimetype".equals(uri))
      {
        dataObjects.add(uri);
      }
    }
    // Exactly one data object is required, and zero or several leave the content null. For
    // example, the entries mimetype, META-INF/signature.p7s and doc.pdf leave only doc.pdf. That
    // entry is resolved anew each time the document is read.
    return dataObjects.size() == 1 ? new StreamProviderDocument(() -> resolver.getReference(dataObjects.get(0))) : null;
  }

  @Override
  protected ObjectValidationResult createResultStructure(ObjectToValidate<?> objectToValidate)
  {
    // The document-level result only carries this plugin's id.
    return SVPFactory.createObjectValidationResult(getID());
  }

  @Override
  protected CAdESSignatureValidationResult createSignatureValidationResultStructure()
  {
    return new CAdESSignatureValidationResult();
  }

  @Override
  public SignatureValidationContext createContext(CMSSignature signature, ValidationPolicyType policy)
  {
    // The context depends on the policy alone; the signature argument is not used.
    return new SignatureValidationContext(policy);
  }

  @Override
  public String[] getSupportedFileExtensions()
  {
    return new String[] { "p7s", "p7m", "pkcs7" };
  }

  public static List<ValidationCriterion<? super CMSSignature, ? super CAdESSignatureValidationResult, ? super SignatureValidationContext>> getAllKnownCustomPlugins()
  {
    // A new list is built on each call, so a caller may change it without affecting other callers.
    List<ValidationCriterion<? super CMSSignature, ? super CAdESSignatureValidationResult, ? super SignatureValidationContext>> res = new ArrayList<>();
    res.add(new CheckSigningCertificateReferences());
    res.add(new CheckCounterSignatures());
    return res;
  }

  @Override
  public DataExtractor<? super CMSSignature, ? super CAdESSignatureValidationResult> getSignatureDataExtractor()
  {
    return new AdESDataExtractor();
  }
}
