/*
 * Handles the unsigned rfsTst header parameter, a time-stamp over the signature's references, and
 * passes every other name to the next parser in the chain. One TimestampParserUtil, configured in
 * the constructor, does the time-stamp processing and records the result through the
 * RefsOnlyTimeStamp factory method as an unsigned attribute. This class supplies the element's
 * header parameter index and a callback that builds the digest input by concatenating the imprints
 * of the elements returned by getRefs().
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefsTimestampParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(RefsTimestampParser.class);

  private JsonCanonicalizerUtil canonicUtil = new JsonCanonicalizerUtil();

  /**
   * Shared by every call on this parser; its timestamp index is overwritten before each
   * processTimestampMap call.
   */
  private TimestampParserUtil timestampParserUtil = new TimestampParserUtil();

  public RefsTimestampParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    timestampParserUtil.setSvpFactory(svpFactory);
    timestampParserUtil.setMaxTokenListSize(0);
    timestampParserUtil.setDigestGetter(this::getDigestStreamProvider);
    timestampParserUtil.setSignatureTimestampSetter(null);
    timestampParserUtil.setSvpFactoryCreateMethod(svpFactory::createSignatureAttributesTypeRefsOnlyTimeStamp);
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

    // An rfsTst value that is not a JSON object is not handled here; it goes to the next parser,
    // like an unknown name.
    if ( "rfsTst".equals(parameterName) && tstContentObj instanceof Map )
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

    EtsiUHeaderParams etsiUHeaderParams = jadesSignature.getEtsiUHeaderParams();
    // Imprints are concatenated in getRefs() order. An element whose imprint cannot be built is
    // logged and left out, so the input simply lacks its bytes; with no refs the input is empty.
    for ( EtsiUHeaderParamElement paramElem : etsiUHeaderParams.getRefs() )
    {
      try
      {
        digestByteList.add(new ByteArrayDocument(paramElem.getImprintBytes(canonicUtil)));
      }
      catch ( Exception e )
      {
        logger.error("Error during imprint building for rfsTst header parameter", e);
      }
    }
    return new ConcatenatedDocumentInputStreamProvider(digestByteList);
  }

}
