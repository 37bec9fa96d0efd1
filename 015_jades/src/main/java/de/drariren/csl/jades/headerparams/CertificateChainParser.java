package de.drariren.csl.jades.headerparams;

import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the certificate chain header parameter
 * 
 */
public class CertificateChainParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(CertificateChainParser.class);

  private final CertificateFactory certFac = CertificateFactory.getInstance("x509");

  /**
   * Constructor of the certifcate chain parser
   * 
   * @param svpFactory Factory object for SVP
   * @throws CertificateException Thrown if the certificate factory could not be initialized
   */
  public CertificateChainParser(ObjectFactory svpFactory) throws CertificateException
  {
    super(svpFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    if ("x5c".equals(parameterName))
    {
      if (parameterValue instanceof List<?>)
      {
        List<Object> signCertChain = JsonWebSignatureHelper.parseJsonAsObjectList(parameterValue);
        for (int i = 0; i < signCertChain.size(); i++)
        {
          Object signCertObj = signCertChain.get(i);
          if (signCertObj instanceof String)
          {
            byte[] certBytes;
            try
            {
              certBytes = Base64.getDecoder().decode(((String)signCertObj).getBytes());
            }
            catch (IllegalArgumentException e)
            {
              logger.error("Cannot parse certificate in cert chain of x5c header parameter", e);
              continue;
            }

            X509Certificate cert = generateX509Certificate(certBytes);
            if (cert != null)
            {
              final X509CertificateImpl certificateImpl = new X509CertificateImpl(cert);
              if (i == 0)
              {
                // first certificate is the signing certificate
                jadesSignature.setSigningCertificate(certificateImpl);
              }
              else
              {
                // all other certificates are additionally attached
                getAttachmentCertList(jadesSignature).add(new SignatureValidationDataAttachmentImpl(
                  certificateImpl));
              }
            }
          }
        }
      }
    }
    else if (nextParser != null)
    {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  /**
   * Creates a new X509Certificate object from the given byte array
   * 
   * @param encode The encoded certificate bytes
   * @return A new X509Certificate object or <i>null</i> if the bytes could not be parsed
   */
  private X509Certificate generateX509Certificate(byte[] encode)
  {
    try (ByteArrayInputStream bais = new ByteArrayInputStream(encode))
    {
      return (X509Certificate)certFac.generateCertificate(bais);
    }
    catch (Exception e)
    {
      logger.error("Cannot parse certificate in cert chain of x5c header parameter", e);
    }
    return null;
  }

  /**
   * Retrieves the attachments list of the certificates, if there is no list it will be created.
   * 
   * @param jadesSignature JAdESSignature
   * @return The certificate attachment list
   */
  private Set<SignatureValidationDataAttachment<X509Certificate>>
    getAttachmentCertList(JAdESSignature jadesSignature)
  {
    Set<SignatureValidationDataAttachment<X509Certificate>> attachedCertificates = jadesSignature.getAttachedCertificates();
    if (attachedCertificates == null)
    {
      attachedCertificates = new HashSet<>();
      jadesSignature.setAttachedCertificates(attachedCertificates);
    }
    return attachedCertificates;
  }

}
