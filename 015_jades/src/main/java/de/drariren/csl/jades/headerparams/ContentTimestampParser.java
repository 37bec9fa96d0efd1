/*
 * Handles the "adoTst" signed header parameter by delegating to a TimestampParserUtil that is
 * configured once in the constructor. It is configured with a token list size of 1, the JWS
 * payload as its digest source, the SVP factory method for all-data-objects timestamps, and the
 * signed-header flag. For each map-valued "adoTst", it binds the result setter to the current
 * signature and hands the map over. Other parameters pass to nextParser, or are only logged at
 * trace level.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.TimestampParserUtil;
import de.drariren.csl.uom.StreamProvider;
import de.drariren.csl.uom.impl.ByteArrayStreamProvider;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the map of content timestamps (adoTst), parses the timestamp token and adds the
 * corresponding properties to the SVP document.
 * 
 */
public class ContentTimestampParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(ContentTimestampParser.class);

  private TimestampParserUtil timestampParserUtil;

  /**
   * Constructor of the content timestamp parser
   * 
   * @param svpFactory Factory object for SVP
   */
  public ContentTimestampParser(ObjectFactory svpFactory)
  {
    super(svpFactory);

    timestampParserUtil = new TimestampParserUtil();
    timestampParserUtil.setSvpFactory(svpFactory);
    timestampParserUtil.setMaxTokenListSize(1);
    // The helper calls this back with a signature, so the digest input is always the payload of
    // the signature being processed.
    timestampParserUtil.setDigestGetter(this::getDigestStreamProvider);
    timestampParserUtil.setSvpFactoryCreateMethod(svpFactory::createSignatureAttributesTypeAllDataObjectsTimeStamp);
    timestampParserUtil.setSignedHeaderParam(true);
    // tstVd is only checked at index 0
    timestampParserUtil.setOnlyCheckIndex0ForTstVd(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object tstContainer, JAdESSignature jadesSignature)
  {
    if ("adoTst".equals(parameterName) && tstContainer instanceof Map<?, ?>)
    {
      Map<String, Object> tstContMap = JsonWebSignatureHelper.parseJsonAsMap(tstContainer);
      // The setter must be bound before processTimestampMap, because the helper is one field
      // reused across every signature this parser handles.
      timestampParserUtil.setSignatureTimestampSetter(jadesSignature::setSignedDataTimestamps);
      timestampParserUtil.processTimestampMap(jadesSignature, tstContMap);
    }
    else if (nextParser != null)
    {
      nextParser.parseHeaderParameter(parameterName, tstContainer, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  /**
   * Wraps the signature's JWS payload bytes as the stream the timestamp digest is checked against.
   */
  private StreamProvider getDigestStreamProvider(JAdESSignature jadesSignature)
  {
    return new ByteArrayStreamProvider(jadesSignature.getJwsPayload());
  }

}
