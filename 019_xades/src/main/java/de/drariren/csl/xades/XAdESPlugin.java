/*
 * Connects XAdES handling to the generic document-validation framework. It parses signed data into
 * an XAdESDocument, creates result structures and a per-signature validation context, and supplies
 * the XAdES criteria and data extractor. The context carries the signature's signing-certificate
 * references and a format definition derived from the policy, which criteria can read later. Each
 * construction also tries to register one extra signature algorithm URI with the XML-Security
 * library.
 */
package de.drariren.csl.xades;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.jce.XMLSecSignatureAlgorithmSpi;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.utils.MagicBytes;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.criteria.CheckCounterSignatures;
import de.drariren.csl.validation.criteria.CheckSigningCertificateReferences;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;
import de.drariren.csl.xades.criteria.CheckBannedElements;
import de.drariren.csl.xades.criteria.CheckDataObjectFormat;
import de.drariren.csl.xades.criteria.CheckRefsOnlyTimestamps;
import de.drariren.csl.xades.criteria.CheckRefsUnique;
import de.drariren.csl.xades.criteria.CheckSigAndRefsTimestamps;
import de.drariren.csl.xades.criteria.CheckSigningTime;
import de.drariren.csl.xades.criteria.CheckSpecConformity;
import de.drariren.csl.xades.criteria.CheckTimestampDates;

import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * Validation plugin for (XAdES)
 */
@PluginType(id = Plugin.PluginID.VALIDATE_XADES, type = ValidatePlugin.class)
public class XAdESPlugin extends AbstractDocumentPlugin<XAdESDocument, XAdESSignature, ObjectValidationResult, XAdESSignatureValidationResult, XAdESValidationContext> {

  /**
   * Constructor.
   */
  public XAdESPlugin() {
    super(XAdESSignature.class, XAdESValidationContext.class);

    // The registration is global to the library, so constructing a second instance finds the URI
    // already registered. The resulting AlgorithmAlreadyRegisteredException is only logged at
    // debug level, so construction never fails here.
    try {
      SignatureAlgorithm.register("http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1",
                                  XMLSecSignatureAlgorithmSpi.XML_SHA3_256withRSAandMGF1.class);
    } catch (ClassNotFoundException | AlgorithmAlreadyRegisteredException | XMLSignatureException e) {
      logger.debug("Can't register XML_SHA3_256withRSAandMGF1 to XML-Security");
    }
  }

  @Override
  public XAdESDocument parseDocument(SignedData doc, TempDataManager tempDataManager) throws ValidatePluginException {
    try {
      // A new parser is built for each document with the configured algorithm manager. Any
      // exception, checked or unchecked, is rethrown as ValidatePluginException with this plugin
      // as its source.
      XAdESParser2 parser = new XAdESParser2(configuration.getAlgorithmManager());
      return parser.loadDocument(doc);
    } catch (Exception e) {
      throw new ValidatePluginException(this, "Can't parse document", e);
    }
  }

  protected ObjectValidationResult createResultStructure(ObjectToValidate<?> objectToValidate) {
    // The object result is created from this plugin's ID alone.
    return SVPFactory.createObjectValidationResult(getID());
  }

  @Override
  protected XAdESSignatureValidationResult createSignatureValidationResultStructure() {
    return new XAdESSignatureValidationResult();
  }

  @Override
  public XAdESValidationContext createContext(XAdESSignature signature, ValidationPolicyType policy) {
    XAdESValidationContext context = new XAdESValidationContext(policy);
    // The signing-certificate references are copied from the signature into the context so that
    // later criteria can compare them with the certificate path.
    context.setCertificatePathReferences(signature.getSigningCertificateReferences());
    // With a null policy the context keeps its default definition, TS_103_171.
    if (policy != null) {
      boolean enConformity = policy.isENConformity();
      boolean baseLineRequired = policy.isAdesBaselineConformityRequired();
      // The two policy flags select one of four definitions. For example, EN conformity true with
      // baseline false gives EN_319_132_2, and both false gives TS_101_903.
      if (enConformity) {
        if (baseLineRequired) {
          context.setFormatDefinitionToCheck(XAdESDefinition.EN_319_132_1);
        } else {
          context.setFormatDefinitionToCheck(XAdESDefinition.EN_319_132_2);
        }
      } else {
        if (baseLineRequired) {
          context.setFormatDefinitionToCheck(XAdESDefinition.TS_103_171);
        } else {
          context.setFormatDefinitionToCheck(XAdESDefinition.TS_101_903);
        }
      }
    }
    return context;
  }

  public MagicBytes getMagicBytesOfDocumentFormat() {
    return MagicBytes.MAGIC_BYTES_XML;
  }

  /**
   * Gives all known customized criterion within XAdES plugin.
   *
   * @return list with all criteria
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static List<ValidationCriterion<? super XAdESSignature, ? super XAdESSignatureValidationResult, ? super XAdESValidationContext>> getAllKnownCustomPlugins() {
    // New criterion instances are created on every call and added in a fixed order, ten in all.
    // The raw List casts are needed because most concrete criteria do not match the wildcard
    // bounds. CheckCounterSignatures and CheckSigningCertificateReferences match, so they are
    // added without a cast.
    List<ValidationCriterion<? super XAdESSignature, ? super XAdESSignatureValidationResult, ? super XAdESValidationContext>> result =
                                                                                                                                      new ArrayList<>();
    ((List) result).add(new CheckSigningTime());
    ((List) result).add(new CheckDataObjectFormat());
    ((List) result).add(new CheckBannedElements());
    ((List) result).add(new CheckSpecConformity());
    ((List) result).add(new CheckTimestampDates());
    ((List) result).add(new CheckSigAndRefsTimestamps());
    ((List) result).add(new CheckRefsOnlyTimestamps());
    result.add(new CheckCounterSignatures());
    ((List) result).add(new CheckRefsUnique());
    result.add(new CheckSigningCertificateReferences());

    return result;
  }

  public DataExtractor<? super XAdESSignature, ? super XAdESSignatureValidationResult> getSignatureDataExtractor() {
    // A new extractor is returned on each call, so no extraction state is shared between
    // signatures.
    return new XAdESSignatureDataExtractor();
  }
}
