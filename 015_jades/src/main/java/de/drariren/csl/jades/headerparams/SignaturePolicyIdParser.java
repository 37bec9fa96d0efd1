/*
 * Handles the signed sigPId header parameter and passes every other name to the next parser in the
 * chain. The value is parsed into a JAdESSignaturePolicyId and stored on the signature. It is also
 * mirrored into the signature attributes as a signed policy identifier element.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESOID;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.JAdESSignaturePolicyId;
import de.drariren.csl.jades.util.HeaderParameterFactory;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SigPolicyIdentifierType;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignaturePolicyIdParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(SignaturePolicyIdParser.class);

  private HeaderParameterFactory headerParamFac = new HeaderParameterFactory();

  public SignaturePolicyIdParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
  }

  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    if ( "sigPId".equals(parameterName) )
    {
      JAdESSignaturePolicyId jadesSignaturePolicyId = headerParamFac.parseSignaturePolicyId(parameterValue);
      // If the factory returns null, nothing is recorded and the parameter is not forwarded
      // either.
      if ( jadesSignaturePolicyId != null )
      {
        jadesSignature.setSignaturePolicyId(jadesSignaturePolicyId);
        // Must come after the setter, because addToSvp reads the policy back from the signature.
        addToSvp(jadesSignature);
      }
    }
    else if ( nextParser != null )
    {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  private void addToSvp(JAdESSignature jadesSignature)
  {
    SigPolicyIdentifierType sigPolicyIdentifierType = svpFactory.createSigPolicyIdentifierType();
    sigPolicyIdentifierType.setSigned(true);

    JAdESSignaturePolicyId jadesSignaturePolicyId = jadesSignature.getSignaturePolicyId();
    JAdESOID oid = jadesSignaturePolicyId.getSignaturePolicyId();

    // Without an OID the identifier element is still added, only with no policy id set.
    if ( oid != null )
    {
      sigPolicyIdentifierType.setSigPolicyId(oid.getId());
    }
    JAXBElement<SigPolicyIdentifierType> sigPolIdElem = svpFactory.createSignatureAttributesTypeSignaturePolicyIdentifier(sigPolicyIdentifierType);

    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();

    // The attribute container is created on first use and then shared with the other parsers that
    // append to it.
    if ( signatureAttributes == null )
    {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributes);
    }

    signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(sigPolIdElem);
  }

}
