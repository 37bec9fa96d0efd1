/*
 * Handles the unsigned header parameters "rVals" and "arVals" inside the unsigned-header parser
 * chain, and takes them only when the value is a JSON object. The object is passed with the
 * signature to JAdESLongTermValidationDataUtil.addRevocationValues, which returns a list of
 * attachments. That list, not the raw map, goes to the generator for the name, which builds the
 * validation-policy attribute. A parameter it does not take is forwarded to nextParser, or is
 * logged at trace level at the end of the chain.
 */
package de.drariren.csl.jades.headerparams.lta;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.headerparams.UnsignedHeaderParameterParser;
import de.drariren.csl.jades.headerparams.lta.svpgenerators.RevocationValuesSvpGenerator;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.JAdESLongTermValidationDataUtil;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevocationValuesParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(RevocationValuesParser.class);
  private static final List<String> revocationValuesHeaderNames = Arrays.asList("rVals", "arVals");

  private RevocationValuesSvpGenerator rValsSvpGenerator;
  private RevocationValuesSvpGenerator arValsSvpGenerator;

  public RevocationValuesParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    // Each generator is bound to its own factory method: revocation values for rVals and attribute
    // revocation values for arVals. The branch taken therefore decides which element is produced.
    rValsSvpGenerator = new RevocationValuesSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeRevocationValues);
    arValsSvpGenerator = new RevocationValuesSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeAttributeRevocationValues);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    boolean parsed = false;

    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null)
    {
      // Stops without forwarding when no name and value entry could be obtained.
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object revValsMapObj = parameterMapEntry.getValue();

    for (String headerName : revocationValuesHeaderNames)
    {
      if (headerName.equals(parameterName) && revValsMapObj instanceof Map)
      {
        Map<String, Object> revoValsMap = JsonWebSignatureHelper.parseJsonAsMap(revValsMapObj);

        if ("rVals".equals(parameterName))
        {
          // Both branches make the same addRevocationValues call; only the generator that consumes
          // the result differs.
          List<SignatureValidationDataAttachment<?>> newCertRevocationValues = JAdESLongTermValidationDataUtil.addRevocationValues(jadesSignature, revoValsMap);
          rValsSvpGenerator.generateSvpForAttachments(jadesSignature, newCertRevocationValues);
          parsed = true;
        }
        else
        {
          List<SignatureValidationDataAttachment<?>> newAttrCertRevocationValues = JAdESLongTermValidationDataUtil.addRevocationValues(jadesSignature, revoValsMap);
          arValsSvpGenerator.generateSvpForAttachments(jadesSignature, newAttrCertRevocationValues);
          parsed = true;
        }
      }
    }

    // Reached with parsed false for an unknown name, and for rVals or arVals whose value is not a
    // Map.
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
