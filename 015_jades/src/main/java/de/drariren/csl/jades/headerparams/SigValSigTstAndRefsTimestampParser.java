/*
 * Handles the unsigned sigRTst header parameter, a time-stamp over the signature value together
 * with earlier time-stamps and references. Every other name goes to the next parser in the chain.
 * One TimestampParserUtil, configured in the constructor, processes the time-stamp and records it
 * through the SigAndRefsTimeStamp factory method as an unsigned attribute. The digest callback
 * gives that util the signature value as base64url text, followed by the imprints of the elements
 * returned by getSigTstsAndRefs().
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.EtsiUHeaderParams;
import de.drariren.csl.jades.json.JsonCanonicalizerUtil;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.TimestampParserUtil;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.StreamProvider;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.util.ConcatenatedDocumentInputStreamProvider;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigValSigTstAndRefsTimestampParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(SigValSigTstAndRefsTimestampParser.class);

  private JsonCanonicalizerUtil canonicUtil = new JsonCanonicalizerUtil();

  /**
   * Shared by every call on this parser; its timestamp index is overwritten before each
   * processTimestampMap call.
   */
  private TimestampParserUtil timestampParserUtil = new TimestampParserUtil();

  public SigValSigTstAndRefsTimestampParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    timestampParserUtil.setSvpFactory(svpFactory);
    timestampParserUtil.setMaxTokenListSize(0);
    timestampParserUtil.setDigestGetter(this::getDigestStreamProvider);
    timestampParserUtil.setSignatureTimestampSetter(null);
    timestampParserUtil.setSvpFactoryCreateMethod(svpFactory::createSignatureAttributesTypeSigAndRefsTimeStamp);
    timestampParserUtil.setSignedHeaderParam(false);
    timestampParserUtil.setOnlyCheckIndex0ForTstVd(false);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if ( parameterMapEntry == null )
    {
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object tstContentObj = parameterMapEntry.getValue();

    // A sigRTst value that is not a JSON object is forwarded to the next parser instead of being
    // processed.
    if ( "sigRTst".equals(parameterName) && tstContentObj instanceof Map )
    {
      Map<String, Object> tstContent = JsonWebSignatureHelper.parseJsonAsMap(tstContentObj);
      // Set right before processing, so that the shared util carries this element's index and not
      // the previous one's.
      timestampParserUtil.setTimestampIndex(parameterElement.getEtsiUIndex());
      timestampParserUtil.processTimestampMap(jadesSignature, tstContent);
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

  private StreamProvider getDigestStreamProvider(JAdESSignature jadesSignature)
  {
    List<Document> digestByteList = new ArrayList<>();
    // The input starts with the signature value as unpadded base64url text, not raw bytes; for
    // example, bytes 01 02 03 contribute the four ASCII bytes AQID.
    digestByteList.add(new ByteArrayDocument(Base64.getUrlEncoder()
                                                   .withoutPadding()
                                                   .encode(jadesSignature.getSignatureValue())));

    EtsiUHeaderParams etsiUHeaderParams = jadesSignature.getEtsiUHeaderParams();
    // Imprints follow in getSigTstsAndRefs() order. An element whose imprint fails is logged and
    // skipped, so its bytes are simply missing from the input.
    for ( EtsiUHeaderParamElement paramElem : etsiUHeaderParams.getSigTstsAndRefs() )
    {
      try
      {
        digestByteList.add(new ByteArrayDocument(paramElem.getImprintBytes(canonicUtil)));
      }
      catch ( Exception e )
      {
        logger.error("Error during imprint building for sigRTst header parameter", e);
      }
    }
    return new ConcatenatedDocumentInputStreamProvider(digestByteList);
  }
}
