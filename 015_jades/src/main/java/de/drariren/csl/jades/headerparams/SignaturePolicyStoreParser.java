/*
 * Handles the unsigned sigPSt header parameter by storing whatever HeaderParameterFactory parses
 * from its value as the signature's policy store. Unlike sigPId, it adds nothing to the signature
 * attributes. Other names go to the next parser in the chain.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.util.HeaderParameterFactory;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignaturePolicyStoreParser extends UnsignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(SignaturePolicyStoreParser.class);

  private HeaderParameterFactory headerParamFac = new HeaderParameterFactory();

  public SignaturePolicyStoreParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if ( parameterMapEntry == null )
    {
      // An element without a name/value pair is dropped here, not forwarded.
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object sigPolStoreObj = parameterMapEntry.getValue();

    if ( "sigPSt".equals(parameterName) )
    {
      // The value is passed on with no type check. A second sigPSt element replaces the store set
      // by the first.
      jadesSignature.setSignaturePolicyStore(headerParamFac.parseSignaturePolicyStore(sigPolStoreObj));
    }
    else if ( nextParser != null )
    {
      nextParser.parseHeaderParameter(parameterElement, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

}
