/*
 * Puts the encoded form of each attached X.509 certificate into an unsigned certificate-values
 * element and appends it to the signature attributes of an AdES signature. The constructor stores
 * the object factory and the function that wraps the element in a JAXBElement. The public method
 * encodes the certificates in the collection's iteration order and creates the attributes holder
 * on the signature when it has none. It then appends the wrapped element to that holder.
 */
package de.drariren.csl.jades.headerparams.lta.svpgenerators;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.CertificateValuesType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificatesSvpGenerator
{    
    private static final Logger LOG = LoggerFactory.getLogger(CertificatesSvpGenerator.class);
    
    //--------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------
    
    /**
     * Create new instance with ObjectFactory to create SVP 
     * @param svpFactory ObjectFactory for the SVP types
     * @param svpFactoryCreateMethod Method from ObjectFactory to wrap the CertificateValuesType
     *        into a JAXBElement which is added to the signature attributes.
     */
    public CertificatesSvpGenerator(final ObjectFactory svpFactory, 
            final Function<CertificateValuesType, JAXBElement<CertificateValuesType>> svpFactoryCreateMethod)
    {
        this.svpFactory = svpFactory;
        this.svpFactoryCreateMethod = svpFactoryCreateMethod;
    }

    
    //--------------------------------------------------------------------
    // Methods.
    //--------------------------------------------------------------------    
    
    public void generateSvpForAttachments(final AdESSignature adesSignature, final Collection<SignatureValidationDataAttachment<X509Certificate>> attachments)
    {
        // With no attachments, the method returns before creating anything, so no empty
        // certificate-values element is added.
        if(attachments == null || attachments.isEmpty())
            return;

        //Generate SVP for certificates attachment
        CertificateValuesType certificateValuesType = this.svpFactory.createCertificateValuesType();
        certificateValuesType.setSigned(false);

        //Add certificate to SVP
        List<byte[]> certificateValues = certificateValuesType.getCertificateValue();
        for(final SignatureValidationDataAttachment<X509Certificate> certAttachment : attachments)
        {
            try
            {
                // getEncoded gives the ASN.1 DER bytes of the certificate, which are the value
                // stored in the SVP.
                certificateValues.add(certAttachment.getValue().getEncoded());
            }
            catch(Exception e)
            {
                // A certificate that cannot be encoded is logged and left out, and the loop goes
                // on with the next one. If every certificate fails, an empty element is still
                // attached.
                CertificatesSvpGenerator.LOG.error("Cannot get encoded certificate", e);
            }
        }
        
        SignatureAttributesType signatureAttributes = adesSignature.getSignatureAttributes();
        // The holder is created and set on the signature only when it is missing, so elements
        // added earlier by other generators are kept.
        if(signatureAttributes == null)
        {
            signatureAttributes = this.svpFactory.createSignatureAttributesType();
            adesSignature.setSignatureAttributes(signatureAttributes);
        }
        // Each call appends one more wrapped element rather than replacing an earlier one.
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(this.svpFactoryCreateMethod.apply(certificateValuesType));
    }

    
    //--------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------
    
    private ObjectFactory svpFactory;
    private Function<CertificateValuesType, JAXBElement<CertificateValuesType>> svpFactoryCreateMethod;
}
