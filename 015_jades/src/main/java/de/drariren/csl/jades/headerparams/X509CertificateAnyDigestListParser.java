/*
 * Handles the signed "sigX5ts" parameter, a list of digest objects, by passing only its first
 * element to the parent's "x5t#o" handling, which records one signing-certificate reference.
 * Because getHeaderParamName is overridden, the reference the parent creates is labelled
 * "sigX5ts". Any other name is forwarded to the next parser or logged at trace level.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertificateAnyDigestListParser extends X509CertificateNonSHA256DigestParser {

  private static final Logger logger = LoggerFactory.getLogger(X509CertificateAnyDigestListParser.class);

  public X509CertificateAnyDigestListParser(ObjectFactory svpFactory) {
    super(svpFactory);
  }

  @Override
  protected String getHeaderParamName() {
    return "sigX5ts";
  }

  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue,
                                   JAdESSignature jadesSignature) {
    if (getHeaderParamName().equals(parameterName)
        && parameterValue instanceof List) {
      List<Object> signCertDigestInfos = JsonWebSignatureHelper.parseJsonAsObjectList(parameterValue);
      // An empty list records nothing, and elements after the first are never read.
      if (!signCertDigestInfos.isEmpty()) {
        // Passing the literal "x5t#o" makes the parent's name check match while the reference
        // label still comes from getHeaderParamName.
        super.parseHeaderParameter("x5t#o", signCertDigestInfos.get(0), jadesSignature);
      }
    } else if (nextParser != null) {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    } else {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

}
