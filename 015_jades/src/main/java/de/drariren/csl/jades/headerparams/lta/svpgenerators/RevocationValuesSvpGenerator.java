/*
 * Packs the encoded bytes of attached OCSP responses and CRLs into an unsigned revocation-values
 * element and appends it to the signature attributes of an AdES signature. The constructor stores
 * the object factory and the function that wraps the element in a JAXBElement. The public method
 * checks the type of each attachment's value and encodes only the two supported types. It creates
 * the attributes holder on the signature when it has none and then appends the wrapped element.
 */
package de.drariren.csl.jades.headerparams.lta.svpgenerators;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.RevocationValuesType;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevocationValuesSvpGenerator
{
    private static final Logger LOG = LoggerFactory.getLogger(RevocationValuesSvpGenerator.class);
    
    //--------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------
    
    /**
     * Create new instance with ObjectFactory to create SVP 
     * @param svpFactory ObjectFactory for the SVP types
     * @param svpFactoryCreateMethod Method from ObjectFactory to wrap the RevocationValuesType
     *        into a JAXBElement which is added to the signature attributes.
     */
    public RevocationValuesSvpGenerator(final ObjectFactory svpFactory, 
            final Function<RevocationValuesType, JAXBElement<RevocationValuesType>> svpFactoryCreateMethod)
    {
        this.svpFactory = svpFactory;
        this.svpFactoryCreateMethod = svpFactoryCreateMethod;
    }

    
    //--------------------------------------------------------------------
    // Methods.
    //--------------------------------------------------------------------    
    
    public void generateSvpForAttachments(final AdESSignature adesSignature, final Collection<SignatureValidationDataAttachment<?>> attachments)
    {
        // Null or empty input returns before anything is built, so no empty element is attached.
        if(attachments == null || attachments.isEmpty())
            return;

        //Generate SVP for revocation values attachment
        RevocationValuesType revocationValuesType = new RevocationValuesType();
        revocationValuesType.setSigned(false);

        //add ocsp responses and crls to SVP structure        
        List<byte[]> revocationValues = revocationValuesType.getRevocationValue();
        for(final SignatureValidationDataAttachment<?> revocationAttachment : attachments)
        {
            try
            {
                Object value = revocationAttachment.getValue();
                // Only OCSPResp and X509CRL values are encoded. Any other value type, including
                // null, is skipped without a log entry.
                if(value instanceof OCSPResp)
                {
                    // The Bouncy Castle getEncoded returns the full encoded OCSP response, so the
                    // stored bytes can be parsed again as an OCSP response.
                    revocationValues.add(((OCSPResp) value).getEncoded());
                }
                else if(value instanceof X509CRL)
                {
                    revocationValues.add(((X509CRL)value).getEncoded());
                }
            }
            catch(Exception e)
            {
                // An attachment that fails to encode is logged and left out, and the rest are
                // still processed. If all fail, an empty element is still attached.
                RevocationValuesSvpGenerator.LOG.error("Cannot get encoded ocsp response / crl", e);
            }
        }
        
        SignatureAttributesType signatureAttributes = adesSignature.getSignatureAttributes();
        // The holder is created only when the signature has none, so elements added earlier by
        // other generators stay in place.
        if(signatureAttributes == null)
        {
            signatureAttributes = this.svpFactory.createSignatureAttributesType();
            adesSignature.setSignatureAttributes(signatureAttributes);
        }
        // Each call appends one more wrapped element rather than replacing an earlier one.
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(this.svpFactoryCreateMethod.apply(revocationValuesType));
    }
    
    //--------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------
    
    private ObjectFactory svpFactory;
    private Function<RevocationValuesType, JAXBElement<RevocationValuesType>> svpFactoryCreateMethod;
}
