package de.drariren.csl.jades.headerparams;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.jades.JAdESCertificateReference;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for parsing the protected JsonWebSignature header field {@code x5t#S256}.
 * It has the role of creating the SignedValidationPolicy part for the CSL.
 *
 * <pre>
 *   The "x5t#S256" (X.509 Certificate SHA-256 Thumbprint) Header
 *   Parameter is OPTIONAL.  When present, this Header Parameter is a
 *   Base64url-encoded SHA-256 digest [SHS] value of the DER
 *   [X.690-1994] encoding of the X.509 certificate corresponding to
 *   the key used to digitally sign the JWS.
 * </pre>
 */
public class X509CertificateSHA256DigestParser extends SignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(X509CertificateSHA256DigestParser.class);

  private DigestAlgorithm sha256Algo;

  /**
   * Constructs a parser for parsing the SHA-256 digest of an X.509 certificate.
   *
   * @param svpFactory SignedValidationPolicy factory to build CSL from a JAdES
   * @throws CoreException when the SHA-256 algorithm cannot be loaded
   */
  public X509CertificateSHA256DigestParser(ObjectFactory svpFactory) throws CoreException
  {
    super(svpFactory);
    // Resolved once per parser, so a missing SHA-256 implementation fails construction rather than
    // each header parse.
    sha256Algo = AlgorithmService.getDigestForJCAName("SHA-256");
    if (sha256Algo == null)
    {
      throw new CoreException("Algorithm SHA-256 not found");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    // A matching name is never handed on to nextParser, even when its value is ignored below.
    if ("x5t#S256".equals(parameterName))
    {
      // A non-string value is dropped without a log entry or delegation.
      if (parameterValue instanceof String)
      {
        String certS256Digest = (String) parameterValue;
        List<CertificateReference> signCertRefs = DigestUtil.getSignCertRefs(jadesSignature);

        // Base64.getUrlDecoder rejects characters outside the base64url alphabet with an
        // IllegalArgumentException, which is not caught here and reaches the caller.
        JAdESCertificateReference certRef = new JAdESCertificateReference("x5t#S256",
                                                                          sha256Algo,
                                                                          Base64.getUrlDecoder()
                                                                                .decode(certS256Digest));

        signCertRefs.add(certRef);

        // The same reference object goes both into the sign-certificate list and into the SVP.
        DigestUtil.addSigningCertificateReferenceToSvp(jadesSignature, certRef);
      }
    }
    else
    {
      // This is a chain of responsibility. Unmatched names go to the next parser, and only the end
      // of the chain logs them, at trace level.
      if (nextParser != null)
      {
        nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
      }
      else
      {
        logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
      }
    }
  }

}
