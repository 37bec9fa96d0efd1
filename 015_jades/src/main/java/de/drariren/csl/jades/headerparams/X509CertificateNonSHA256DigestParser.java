/*
 * Handles the signed "x5t#o" parameter, an object holding a digest algorithm name and a base64url
 * digest of the signing certificate. The JWS algorithm name is mapped to a JCA name, the
 * DigestAlgorithm is looked up, and a JAdESCertificateReference labelled by getHeaderParamName is
 * built. The reference is appended to the signature's signing-certificate references and added to
 * the SVP through DigestUtil. Other names go to the next parser or are logged at trace level.
 */
package de.drariren.csl.jades.headerparams;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.jades.JAdESCertificateReference;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertificateNonSHA256DigestParser extends SignedHeaderParameterParser {

  private static final Logger logger = LoggerFactory.getLogger(X509CertificateNonSHA256DigestParser.class);

  public X509CertificateNonSHA256DigestParser(ObjectFactory svpFactory) {
    super(svpFactory);
  }

  /**
   * Used only as the reference label; the match in parseHeaderParameter compares the literal
   * "x5t#o", which lets a subclass reuse that method under its own label.
   */
  protected String getHeaderParamName() {
    return "x5t#o";
  }

  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue,
                                   JAdESSignature jadesSignature) {
    if ("x5t#o".equals(parameterName)
        && parameterValue instanceof Map) {
      Map<String, Object> digAlgAndVal = JsonWebSignatureHelper.parseJsonAsMap(parameterValue);
      Object digAlg = digAlgAndVal.get("digAlg");
      Object digVal = digAlgAndVal.get("digVal");
      // If either member is missing or not a string, nothing is recorded and the chain is not
      // consulted.
      if (digAlg instanceof String
          && digVal instanceof String) {
        DigestAlgorithm digestAlgo = getDigestAlgorithm(digAlg);

        JAdESCertificateReference certRef = new JAdESCertificateReference(getHeaderParamName(), digestAlgo,
                                                                          Base64.getUrlDecoder().decode((String)digVal));
        // An unrecognised algorithm still produces a reference with a null algorithm, and the raw
        // name is kept so it can be reported.
        if (digestAlgo == null) {
          certRef.setUnknownAlgoName((String)digAlg);
        }
        List<CertificateReference> signCertRefs = DigestUtil.getSignCertRefs(jadesSignature);
        signCertRefs.add(certRef);
        DigestUtil.addSigningCertificateReferenceToSvp(jadesSignature, certRef);
      }
    } else if (nextParser != null) {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    } else {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  /**
   * Returns null when the JWS name has no JCA mapping; otherwise returns whatever AlgorithmService
   * gives for the JCA name.
   */
  private DigestAlgorithm getDigestAlgorithm(Object digAlg) {
    if (digAlg instanceof String) {
      String algName = (String)digAlg;
      algName = JsonWebSignatureHelper.mapJWSAlgoToJCA(algName);
      if (algName != null) {
        return AlgorithmService.getDigestForJCAName(algName);
      }
    }
    return null;
  }

}
