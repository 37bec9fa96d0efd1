/*
 * Handles the unsigned JAdES header parameters "xRefs" and "axRefs" as one link in a chain of
 * unsigned-header parsers, and takes them only when the value is a JSON list. Each name has its
 * own CertificateRefsSvpGenerator, which turns the list into validation-policy attributes. For
 * "xRefs" the parser then walks the signature attributes and records each CertID it finds as a
 * CertificateReference in the signature's complete-reference list. A parameter it does not take is
 * passed to nextParser, or is logged at trace level at the end of the chain.
 */
package de.drariren.csl.jades.headerparams.lta;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.Run;
import de.dalrefen.ci.asn1.x509.IssuerSerial;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.headerparams.UnsignedHeaderParameterParser;
import de.drariren.csl.jades.headerparams.lta.svpgenerators.CertificateRefsSvpGenerator;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.Base64Util;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.validate.svp.AttributeBaseType;
import de.drariren.csl.validate.svp.CertIDListType;
import de.drariren.csl.validate.svp.CertIDType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validation.CertificateReferenceImpl;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateRefsParser extends UnsignedHeaderParameterParser
{
  private static final Logger logger = LoggerFactory.getLogger(CertificateRefsParser.class);
  private static final Base64Util base64Util = new Base64Util();
  /**
   * A parameter name can equal at most one entry here, so at most one generator runs per call.
   */
  private static final List<String> certificateRefsHeaderNames = Arrays.asList("xRefs", "axRefs");

  private CertificateRefsSvpGenerator xRefsSvpGenerator;
  private CertificateRefsSvpGenerator axRefsSvpGenerator;

  public CertificateRefsParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
    // The two generators differ only in the factory method that wraps their output: complete
    // certificate refs for xRefs and attribute certificate refs for axRefs.
    xRefsSvpGenerator = new CertificateRefsSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeCompleteCertificateRefs);
    axRefsSvpGenerator = new CertificateRefsSvpGenerator(svpFactory, svpFactory::createSignatureAttributesTypeAttributeCertificateRefs);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    boolean parsed = false;

    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null)
    {
      // Returns without forwarding, so later parsers in the chain never see a null entry.
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object certRefs = parameterMapEntry.getValue();

    for (String headerName : certificateRefsHeaderNames)
    {
      if (headerName.equals(parameterName) && certRefs instanceof List)
      {
        List<Object> certRefsList = JsonWebSignatureHelper.parseJsonAsObjectList(certRefs);

        if ("xRefs".equals(parameterName))
        {
          xRefsSvpGenerator.generateSvpForAttachments(jadesSignature, certRefsList);
          // Only xRefs feeds the signature's complete certificate reference list; axRefs produces
          // policy attributes alone.
          addCertRefs(jadesSignature);
          parsed = true;
        }
        else
        {
          axRefsSvpGenerator.generateSvpForAttachments(jadesSignature, certRefsList);
          parsed = true;
        }
      }
    }

    // parsed stays false for an unknown name, and for a known name whose value is not a List. For
    // example, "xRefs" with a string value is forwarded down the chain.
    if (!parsed)
    {
      if (nextParser != null)
      {
        nextParser.parseHeaderParameter(parameterElement, jadesSignature);
      }
      else
      {
        logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
      }
    }
  }

  /**
   * Creates the list on first use and stores it on the signature, so later additions land in the
   * list the signature holds.
   */
  private List<CertificateReference> getCompleteCertificateReferences(JAdESSignature jadesSignature)
  {
    List<CertificateReference> completeCertificateReferences = jadesSignature.getCompleteCertificateReferences();
    if (completeCertificateReferences == null)
    {
      completeCertificateReferences = new ArrayList<>();
      jadesSignature.setCompleteCertificateReferences(completeCertificateReferences);
    }
    return completeCertificateReferences;
  }

  /**
   * Does nothing when the signature has no attributes. Otherwise it scans every attribute element
   * whose value is a CertIDListType. It adds one reference per CertID, holding the digest method,
   * the Base64-decoded digest value, and the issuer name and serial when they can be read.
   */
  private void addCertRefs(JAdESSignature jadesSignature)
  {
    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
    if (signatureAttributes != null)
    {
      List<CertificateReference> completeCertificateReferences = getCompleteCertificateReferences(jadesSignature);
      List<JAXBElement<? extends AttributeBaseType>> svpElems = signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat();
      for (JAXBElement<? extends AttributeBaseType> svpElem : svpElems)
      {
        AttributeBaseType attributeBaseType = svpElem.getValue();
        if (attributeBaseType instanceof CertIDListType certIDListType)
        {
          for (CertIDType certId : certIDListType.getCertID())
          {
            // Both stay null when the CertID has no issuer-serial bytes or they fail to parse, and
            // the reference is then added with the digest alone.
            BigInteger issuerSerialNr = null;
            String issuerName = null;
            IssuerSerial issuerSerial = getIssuerSerial(certId);
            if (issuerSerial != null)
            {
              issuerName = issuerSerial.getIssuer().getDisplayName();
              issuerSerialNr = issuerSerial.getSerialnumber().getValue();
            }
            completeCertificateReferences.add(new CertificateReferenceImpl(certId.getDigestMethod(), base64Util.decode(certId.getDigestValue()), issuerName, issuerSerialNr, null));
          }
        }
      }
    }
  }

  /**
   * Base64-decodes the stored bytes before parsing them as an IssuerSerial. Any exception is
   * logged and becomes null, so one malformed entry does not stop the other CertIDs from being
   * recorded.
   */
  private IssuerSerial getIssuerSerial(CertIDType certId)
  {
    byte[] x509IssuerSerialBytes = certId.getX509IssuerSerial();
    if (x509IssuerSerialBytes != null)
    {
      try
      {
        return new IssuerSerial(Run.create(new BSource(base64Util.decode(x509IssuerSerialBytes))));
      }
      catch (Exception e)
      {
        logger.error("Cannot parse issuer serial", e);
      }
    }
    return null;
  }
}
