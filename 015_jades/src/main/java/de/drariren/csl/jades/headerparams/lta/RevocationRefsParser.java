/*
 * Handles the unsigned header parameters "rRefs" and "arRefs" within the unsigned-header parser
 * chain, and takes them only when the value is a JSON object (a Map). The object is converted by
 * JsonWebSignatureHelper.parseJsonAsMap and handed straight to the RevocationRefsSvpGenerator for
 * that name, which builds the validation-policy attribute. No long-term data call is made first. A
 * parameter it does not take goes to nextParser, or is logged at trace level at the end of the
 * chain.
 */
package de.drariren.csl.jades.headerparams.lta;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.headerparams.UnsignedHeaderParameterParser;
import de.drariren.csl.jades.headerparams.lta.svpgenerators.RevocationRefsSvpGenerator;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevocationRefsParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(RevocationRefsParser.class);
  private static final List<String> revocationValuesHeaderNames = Arrays.asList("rRefs", "arRefs");

  private RevocationRefsSvpGenerator rRefsSvpGenerator;
  private RevocationRefsSvpGenerator arRefsSvpGenerator;

  public RevocationRefsParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    // The two generators differ only in the factory method: complete revocation refs for rRefs and
    // attribute revocation refs for arRefs.
    rRefsSvpGenerator = new RevocationRefsSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeCompleteRevocationRefs);
    arRefsSvpGenerator = new RevocationRefsSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeAttributeRevocationRefs);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    boolean parsed = false;

    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null)
    {
      // Returns without forwarding, so later parsers in the chain never see a null entry.
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object revRefsMapObj = parameterMapEntry.getValue();

    for (String headerName : revocationValuesHeaderNames)
    {
      // A matching name with a list or scalar value leaves parsed false, and the element is
      // forwarded.
      if (headerName.equals(parameterName) && revRefsMapObj instanceof Map)
      {
        Map<String, Object> revRefsMap = JsonWebSignatureHelper.parseJsonAsMap(revRefsMapObj);
        if ("rRefs".equals(parameterName))
        {
          rRefsSvpGenerator.generateSvpForAttachments(jadesSignature, revRefsMap);
          parsed = true;
        }
        else
        {
          arRefsSvpGenerator.generateSvpForAttachments(jadesSignature, revRefsMap);
          parsed = true;
        }
      }
    }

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
