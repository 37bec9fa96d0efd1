/*
 * Handles the unsigned "sigTst" header parameter as one step in a chain of unsigned-parameter
 * parsers, and passes any other parameter to the next parser in the chain. The constructor
 * configures one TimestampParserUtil for the life of this parser: the SVP factory, the token list
 * size, a digest getter and a factory method for signature-timestamp SVP elements. On each
 * matching parameter it sets a signature-bound setter and the etsiU index on that same util, then
 * hands it the timestamp map. Both settings must be made before processTimestampMap on every call.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.TimestampParserUtil;
import de.drariren.csl.uom.StreamProvider;
import de.drariren.csl.uom.impl.ByteArrayStreamProvider;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureTimestampParser extends UnsignedHeaderParameterParser {

  private static final Logger logger = LoggerFactory.getLogger(SignatureTimestampParser.class);

  /**
   * Shared by every call on this parser; parseHeaderParameter overwrites its setter and index each
   * time, so those two values always reflect the latest call.
   */
  private TimestampParserUtil timestampParserUtil = new TimestampParserUtil();

  public SignatureTimestampParser(ObjectFactory svpFactory) {
    super(svpFactory);
    timestampParserUtil.setSvpFactory(svpFactory);
    timestampParserUtil.setMaxTokenListSize(0);
    // The timestamp imprint is checked against the base64url text of the signature value, which
    // getDigestStreamProvider below supplies.
    timestampParserUtil.setDigestGetter(this::getDigestStreamProvider);
    timestampParserUtil.setSvpFactoryCreateMethod(svpFactory::createSignatureAttributesTypeSignatureTimeStamp);
    timestampParserUtil.setSignedHeaderParam(false);
    timestampParserUtil.setOnlyCheckIndex0ForTstVd(false);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature) {
    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null) {
      return;
    }
    String parameterName = parameterMapEntry.getKey();

    Object tstContentObj = parameterMapEntry.getValue();
    if ("sigTst".equals(parameterName)
        && tstContentObj instanceof Map) {
      Map<String, Object> tstContent = JsonWebSignatureHelper.parseJsonAsMap(tstContentObj);

      // Bound to this particular signature, so it is reset per call; a setter left over from an
      // earlier call would store the timestamps on a different signature.
      timestampParserUtil.setSignatureTimestampSetter(jadesSignature::setSignatureTimestamps);

      // Records the position of this element in the etsiU array, so the util can relate the
      // timestamp to its place in the header.
      timestampParserUtil.setTimestampIndex(parameterElement.getEtsiUIndex());

      timestampParserUtil.processTimestampMap(jadesSignature, tstContent);
    } else if (nextParser != null) {
      nextParser.parseHeaderParameter(parameterElement, jadesSignature);
    } else {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  /**
   * The digest input is the unpadded base64url text of the raw signature bytes, not the bytes
   * themselves; withoutPadding drops trailing '=' characters, matching the JWS encoding.
   */
  private StreamProvider getDigestStreamProvider(JAdESSignature jadesSignature) {
    // digest of signature value must be calculated from base64-value!!!
    return new ByteArrayStreamProvider(Base64.getUrlEncoder().withoutPadding()
                                             .encode(jadesSignature.getSignatureValue()));
  }
}
