package de.drariren.csl.jades.headerparams;

import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the certificate URL header parameter
 * 
 */
public class CertificateChainURLParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(CertificateChainURLParser.class);

  private CertificateFactory certFac = CertificateFactory.getInstance("x509");

  /**
   * Constructor of the certifcate URL parser
   * 
   * @param svpFactory Factory object for SVP
   * @throws CertificateException Thrown if the certificate factory could not be initialized
   */
  public CertificateChainURLParser(ObjectFactory svpFactory) throws CertificateException
  {
    super(svpFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object downloadUrl, JAdESSignature jadesSignature)
  {
    if ("x5u".equals(parameterName) && downloadUrl instanceof String)
    {
      byte[] downloadBytes = downloadCert((String)downloadUrl, parameterName);

      if (downloadBytes != null)
      {
        setCert(jadesSignature, downloadBytes);
      }
      else
      {
        logger.trace("Skip adding certificate(s) from URL '{}' to signature "
                     + "because an error during the download occured. [parameterName={}]",
                     downloadUrl,
                     parameterName);
      }
    }
    else if (nextParser != null)
    {
      nextParser.parseHeaderParameter(parameterName, downloadUrl, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }

  }

  /**
   * Downloads a certificate chain from SigningCertificateURL
   * 
   * @param url SigningCertificateURL
   * @param parameterName Name of headerparameter - is x5u
   * @return The downloaded certificate chain as byte array or null, if there was an exception during
   *         the download
   */
  private byte[] downloadCert(String url, String parameterName)
  {
    try
    {
      URL downloadUrl = new URL(url);
      String protocol = downloadUrl.getProtocol();
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
      {
        logger.warn("Unsupported protocol for downloading certificate(s). [parameterName={}, protocol={}]",
                    parameterName,
                    protocol);
        return null;
      }
      URLConnection connection = downloadUrl.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      return IOUtils.toByteArray(connection);
    }
    catch (Exception e)
    {
      logger.warn("Error while downloading certificate(s). [parameterName={}]", parameterName, e);
    }
    return null;
  }

  /**
   * Parses the downloaded certificate chain and adds it to the JAdESSignature obj
   * 
   * @param jadesSignature JAdESSignature
   * @param downloadBytes Downloaded certificate chain
   */
  private void setCert(JAdESSignature jadesSignature, byte[] downloadBytes)
  {
    Collection<? extends Certificate> certChain = parseCertChain(downloadBytes);

    if (certChain.isEmpty())
    {
      return;
    }

    boolean first = true;
    for (Certificate certInChain : certChain)
    {
      if (certInChain instanceof X509Certificate)
      {
        if (first && jadesSignature.getSigningCertificate() == null)
        {
          // first certificate is the signing certificate
          jadesSignature.setSigningCertificate(new X509CertificateImpl((X509Certificate)certInChain));
          first = false;
        }
        else
        {
          // all other certificates are additionally attached
          Set<SignatureValidationDataAttachment<X509Certificate>> attachedCertificates = jadesSignature.getAttachedCertificates();
          if (attachedCertificates == null)
          {
            attachedCertificates = new HashSet<>();
            jadesSignature.setAttachedCertificates(attachedCertificates);
          }
          attachedCertificates.add(new SignatureValidationDataAttachmentImpl((X509Certificate)certInChain));
        }
      }
    }
  }

  /**
   * Parses the bytes downloaded from x5u, which could be then transformed to a certificate chain
   * 
   * @param downloadBytes Bytes downloaded from x5u
   * @return Collection of parsed certificates
   */
  private Collection<? extends Certificate> parseCertChain(byte[] downloadBytes)
  {
    try (ByteArrayInputStream certBais = new ByteArrayInputStream(downloadBytes))
    {
      return certFac.generateCertificates(certBais);
    }
    catch (Exception e)
    {
      logger.trace("Downloaded bytes were not parsable as certificate chain.", e);
      return Collections.emptyList();
    }
  }

}
