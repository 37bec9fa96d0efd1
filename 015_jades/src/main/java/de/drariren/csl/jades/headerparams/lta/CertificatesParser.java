/*
 * Handles the unsigned header parameters "xVals" and "axVals" as a link in the unsigned-header
 * parser chain, and takes them only when the value is a JSON list. The list is first given to
 * JAdESLongTermValidationDataUtil.addCertificates together with the signature. The set of
 * attachments that call returns is then passed to the generator for that name, which builds the
 * matching validation-policy attribute. A parameter it does not take goes to nextParser, or is
 * logged at trace level at the end of the chain.
 */
package de.drariren.csl.jades.headerparams.lta;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.headerparams.UnsignedHeaderParameterParser;
import de.drariren.csl.jades.headerparams.lta.svpgenerators.CertificatesSvpGenerator;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.JAdESLongTermValidationDataUtil;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificatesParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(CertificatesParser.class);
  private static final List<String> certificateValuesHeaderNames = Arrays.asList("xVals", "axVals");

  private CertificatesSvpGenerator xValsSvpGenerator;
  private CertificatesSvpGenerator axValsSvpGenerator;

  public CertificatesParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    // Both generators are the same class and differ only in the factory method that wraps their
    // result: certificate values for xVals and attribute authority certificate values for axVals.
    xValsSvpGenerator = new CertificatesSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeCertificateValues);
    axValsSvpGenerator = new CertificatesSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeAttrAuthoritiesCertValues);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    boolean parsed = false;

    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null)
    {
      // A null entry ends handling here without forwarding to nextParser.
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object certListObj = parameterMapEntry.getValue();

    for (String headerName : certificateValuesHeaderNames)
    {
      if (headerName.equals(parameterName) && certListObj instanceof List)
      {
        List<Object> certList = JsonWebSignatureHelper.parseJsonAsObjectList(certListObj);

        if ("xVals".equals(parameterName))
        {
          // The generator receives the set returned by addCertificates, not the raw JSON list.
          Set<SignatureValidationDataAttachment<X509Certificate>> newCertificates = JAdESLongTermValidationDataUtil.addCertificates(jadesSignature, certList);
          xValsSvpGenerator.generateSvpForAttachments(jadesSignature, newCertificates);
          parsed = true;
        }
        else
        {
          Set<SignatureValidationDataAttachment<X509Certificate>> newAttrCertificates = JAdESLongTermValidationDataUtil.addCertificates(jadesSignature, certList);
          axValsSvpGenerator.generateSvpForAttachments(jadesSignature, newAttrCertificates);
          parsed = true;
        }
      }
    }

    // Reached with parsed false for an unknown name, and for xVals or axVals whose value is not a
    // List.
    if (!parsed)
    {
      if (nextParser != null)
      {
        nextParser.parseHeaderParameter(parameterElement, jadesSignature);
      }
      else
      {
        logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
      }
    }
  }

}
