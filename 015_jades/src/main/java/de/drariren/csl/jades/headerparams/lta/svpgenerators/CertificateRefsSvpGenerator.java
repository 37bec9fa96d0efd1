/*
 * Builds an unsigned list of certificate IDs from JSON certificate references and appends it to
 * the signature attributes of an AdES signature. The constructor stores the object factory and a
 * function that wraps the finished list in a JAXBElement. The single public method reads digAlg,
 * digVal and the optional kid from each map entry, drops entries without digVal, and creates the
 * attributes holder on the signature when it has none yet. The wrapped list is then appended to
 * that holder.
 */
package de.drariren.csl.jades.headerparams.lta.svpgenerators;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.validate.svp.CertIDListType;
import de.drariren.csl.validate.svp.CertIDType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CertificateRefsSvpGenerator
{
    //--------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------
    
    /**
     * Create new instance with ObjectFactory to create SVP 
     * @param svpFactory ObjectFactory for the SVP types
     * @param svpFactoryCreateMethod Method from ObjectFactory to wrap the CertIDListType
     *        into a JAXBElement which is added to the signature attributes.
     */
    public CertificateRefsSvpGenerator(final ObjectFactory svpFactory, 
            final Function<CertIDListType, JAXBElement<CertIDListType>> svpFactoryCreateMethod)
    {
        this.svpFactory = svpFactory;
        this.svpFactoryCreateMethod = svpFactoryCreateMethod;
    }

    
    //--------------------------------------------------------------------
    // Methods.
    //--------------------------------------------------------------------    
    
    public void generateSvpForAttachments(final AdESSignature adesSignature, final List<Object> certRefs)
    {
        // A null or empty list returns before anything is built, so the signature attributes stay
        // untouched and no empty ID list is added.
        if(certRefs == null || certRefs.isEmpty())
            return;

        //Generate SVP for certRefs attachment
        CertIDListType certIDListType = this.svpFactory.createCertIDListType();
        certIDListType.setSigned(false);

        // IDs are added straight to the list this getter returns and nothing sets it back, so the
        // loop relies on that list belonging to certIDListType.
        List<CertIDType> certIDs = certIDListType.getCertID();
        for(final Object certRef : certRefs)
        {
            // Entries that are not JSON objects are skipped without a log entry.
            if(certRef instanceof Map<?, ?>)
            {
                final CertIDType certIDType = new CertIDType();
                final Map<String, Object> certRefMap = JsonWebSignatureHelper.parseJsonAsMap(certRef);
                final String digAlgJws = (String) certRefMap.get("digAlg");
                final String digVal = (String) certRefMap.get("digVal");
                // Only digVal is required; digAlg is passed on to DigestUtil as read, even when
                // absent.
                if(digVal == null)
                    continue;
                String kid = null;
                if(certRefMap.containsKey("kid"))
                {
                    kid = (String) certRefMap.get("kid");
                    // The kid string is stored as its UTF-8 bytes in the issuer-serial field;
                    // without a kid key that field stays unset.
                    certIDType.setX509IssuerSerial(kid.getBytes(StandardCharsets.UTF_8));
                }
                certIDType.setDigestMethod(DigestUtil.getDigestAlgorithmForJwsName(digAlgJws));
                // The digest value is the UTF-8 bytes of the JSON string exactly as given; it is
                // not decoded first.
                certIDType.setDigestValue(digVal.getBytes(StandardCharsets.UTF_8));
                certIDs.add(certIDType);
            }
        }
        
        SignatureAttributesType signatureAttributes = adesSignature.getSignatureAttributes();
        // The first generator that runs on a signature creates the attributes holder, and later
        // generators reuse it.
        if(signatureAttributes == null)
        {
            signatureAttributes = this.svpFactory.createSignatureAttributesType();
            adesSignature.setSignatureAttributes(signatureAttributes);
        }
        // Each call appends a new wrapped element, so calling twice on one signature adds two ID
        // lists.
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(this.svpFactoryCreateMethod.apply(certIDListType));
    }

    
    //--------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------
    
    private ObjectFactory svpFactory;
    private Function<CertIDListType, JAXBElement<CertIDListType>> svpFactoryCreateMethod;
}
