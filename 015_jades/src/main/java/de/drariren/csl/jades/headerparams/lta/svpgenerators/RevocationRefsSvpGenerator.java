/*
 * Turns the JSON revocation references of a signature into one unsigned list of CRL and OCSP IDs
 * and appends it to the signature attributes of an AdES signature. The public method walks the map
 * and sends the crlRefs value to the CRL helper and the ocspRefs value to the OCSP helper. Both
 * helpers add their results to the same shared list. The OCSP path reads producedAt and the
 * responder ID through smaller readers, each of which leaves a field unset when its input is
 * missing or has the wrong type. The finished list is wrapped by the constructor-supplied function
 * and added to the attributes, whose holder is created when absent.
 */
package de.drariren.csl.jades.headerparams.lta.svpgenerators;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.validate.svp.CRLIDType;
import de.drariren.csl.validate.svp.OCSPIDType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.RevIDListType;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevocationRefsSvpGenerator
{
    /**
     * Create new instance with ObjectFactory to create SVP and Method from ObjectFactory to create RevIDList
     * @param svpFactory ObjectFactory for the SVP types
     * @param svpFactoryCreateMethod Method from ObjectFactory to wrap the RevIDListType
     *        into a JAXBElement which is added to the signature attributes.
     */
    public RevocationRefsSvpGenerator(final ObjectFactory svpFactory, 
            final Function<RevIDListType, JAXBElement<RevIDListType>> svpFactoryCreateMethod)
    {
        this.svpFactory = svpFactory;
        this.svpFactoryCreateMethod = svpFactoryCreateMethod;
    }

    //date format of producedAt in ocsp references
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    //--------------------------------------------------------------------
    // Methods.
    //--------------------------------------------------------------------    
    
    public void generateSvpForAttachments(final AdESSignature adesSignature, final Map<String, Object> revRefsMap)
    {
        // A null or empty map adds nothing to the signature.
        if(revRefsMap == null || revRefsMap.isEmpty())
            return;

        //Generate SVP for revocation references attachment for ocsp and crl
        RevIDListType revIDListType = new RevIDListType();
        // The list is still attached when no entry yields an ID, for example when the map holds
        // only unknown keys.
        revIDListType.setSigned(false);

        // Both helpers append to this list, so CRL and OCSP IDs appear in the map's iteration
        // order of crlRefs and ocspRefs.
        List<Serializable> crlOrOcspRevRefsList = revIDListType.getCRLIDOrOCSPID();
        for(Map.Entry<String, Object> revRefsMapEntry : revRefsMap.entrySet())
        {
            String revRefsKey = revRefsMapEntry.getKey();
            Object revRefsValue = revRefsMapEntry.getValue();
            // Keys other than crlRefs and ocspRefs are ignored.
            if("crlRefs".equals(revRefsKey))
            {
                generateCrlRevRefsSvp(revRefsValue, crlOrOcspRevRefsList);
            }
            else if("ocspRefs".equals(revRefsKey))
            {
                generateOcspRevRefsSvp(revRefsValue, crlOrOcspRevRefsList);
            }
        }
            
        SignatureAttributesType signatureAttributes = adesSignature.getSignatureAttributes();
        if(signatureAttributes == null)
        {
            signatureAttributes = this.svpFactory.createSignatureAttributesType();
            adesSignature.setSignatureAttributes(signatureAttributes);
        }
        // Each call appends a new wrapped element to the shared attributes list.
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(this.svpFactoryCreateMethod.apply(revIDListType));
    }
    
    //--------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------

    private final static Logger LOG = LoggerFactory.getLogger(RevocationRefsSvpGenerator.class);
    
    private ObjectFactory svpFactory;
    private Function<RevIDListType, JAXBElement<RevIDListType>> svpFactoryCreateMethod;
    

    //--------------------------------------------------------------------
    // Helper Methods.
    //--------------------------------------------------------------------
    
    private String getStringFromMap(final String key, final Map<String, Object> map)
    {
        // Returns the value only when the key is present and its value is a String; a missing key
        // or a value of another type both give null.
        if(map.containsKey(key))
        {
            Object object = map.get(key);
            if(object instanceof String)
            {
                return (String) object;
            }
        }
        return null;
    }
    
    /**
     * Adds one CRL ID for each map entry that has both digAlg and digVal as strings, and skips
     * every other entry. A value that is not a List adds nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void generateCrlRevRefsSvp(final Object crlRevRefsListObj, final List<Serializable> crlOrOcspRevRefsList)
    {
        if(!(crlRevRefsListObj instanceof List))
        {
            return;
        }
        // The instanceof check above ensures the helper only receives a List.
        List<Object> crlRevRefsList = JsonWebSignatureHelper.parseJsonAsObjectList(crlRevRefsListObj);
        for (Object crlRefObj : crlRevRefsList)
        {
            if (crlRefObj instanceof Map)
            {
                Map<String, Object> crlRef = JsonWebSignatureHelper.parseJsonAsMap(crlRefObj);
                String digAlgJws = getStringFromMap("digAlg", crlRef);
                String digVal = getStringFromMap("digVal", crlRef);
                // Unlike certificate references, a CRL reference also needs digAlg as a string.
                // For example, a map holding only digVal is skipped.
                if(digAlgJws != null && digVal != null)
                {
                    CRLIDType crlIdType = new CRLIDType();
                    crlIdType.setDigestMethod(DigestUtil.getDigestAlgorithmForJwsName(digAlgJws));
                    // The digest value is stored as the UTF-8 bytes of the JSON string, not
                    // decoded.
                    crlIdType.setDigestValue(digVal.getBytes(StandardCharsets.UTF_8));
                    ((List) crlOrOcspRevRefsList).add(crlIdType);
                }
            }
        }
    }
    
    /**
     * Adds one OCSP ID for each map entry that readOcspRef can read. Non-map entries are skipped,
     * and a value that is not a List adds nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void generateOcspRevRefsSvp(final Object ocspRevRefsListObj, final List<Serializable> crlOrOcspRevRefsList)
    {
        if(!(ocspRevRefsListObj instanceof List))
        {
            return;
        }
        
        List<Object> ocspRevRefsList = JsonWebSignatureHelper.parseJsonAsObjectList(ocspRevRefsListObj);
        
        for(Object ocspRefObj : ocspRevRefsList)
        {
            if(!(ocspRefObj instanceof Map))
            {
                continue;
            }
            
            OCSPIDType ocspRef = readOcspRef(ocspRefObj);
            if(ocspRef != null)
            {
                ((List) crlOrOcspRevRefsList).add(ocspRef);
            }
        }
    }

    /**
     * Returns null when the ocspId key is missing or its value is not a map. Otherwise it returns
     * an ID even if both producedAt and responderId are absent, in which case that ID is empty.
     */
    private OCSPIDType readOcspRef(final Object ocspRefObj)
    {
        Map<String, Object> ocspRef = JsonWebSignatureHelper.parseJsonAsMap(ocspRefObj);
        if(ocspRef.containsKey("ocspId"))
        {
            Object ocspIdObj = ocspRef.get("ocspId");
            if(!(ocspIdObj instanceof Map))
            {
                return null;
            }
            Map<String, Object> ocspId = JsonWebSignatureHelper.parseJsonAsMap(ocspIdObj);
            OCSPIDType ocspIdType = new OCSPIDType();
            
            readProducedAt(ocspId, ocspIdType);
            readResponderId(ocspId, ocspIdType);

            return ocspIdType;
        }
        return null;
    }

    /**
     * A missing or non-string producedAt leaves the date unset. A string that the
     * yyyy-MM-dd'T'HH:mm:ssX pattern cannot parse is logged as a warning, and the ID is still
     * kept.
     */
    private void readProducedAt(final Map<String, Object> ocspId, final OCSPIDType ocspidType)
    {
        if(ocspId.containsKey("producedAt"))
        {
            String dateStr = getStringFromMap("producedAt", ocspId);
            if (dateStr != null)
            {
                try
                {
                    // The pattern's X suffix requires an ISO 8601 zone such as Z or +01, so a
                    // string without a zone fails to parse and goes to the catch.
                    ocspidType.setProducedAt(dateFormat.parse(dateStr));
                }
                catch(Exception e)
                {
                    LOG.warn("Cannot parse producedAt in ocsp reference as date", e);
                }
            }
        }
    }

    private void readResponderId(final Map<String, Object> ocspId, final OCSPIDType ocspidType)
    {
        if(ocspId.containsKey("responderId"))
        {
            Object responderIdObj = ocspId.get("responderId");
            if(responderIdObj instanceof Map)
            {
                Map<String, Object> responderId = JsonWebSignatureHelper.parseJsonAsMap(responderIdObj);
                // byName takes precedence. byKey is looked at only when the byName key is absent,
                // so a byName value that is not a string leaves both responder fields unset.
                if(responderId.containsKey("byName"))
                {
                    String byNameVal = getStringFromMap("byName", responderId);
                    if(byNameVal != null)
                    {
                        ocspidType.setResponderIDByName(byNameVal);
                    }
                }
                else
                {
                    if(responderId.containsKey("byKey"))
                    {
                        String byKeyVal = getStringFromMap("byKey", responderId);
                        if(byKeyVal != null)
                        {
                            // The key string is stored as its UTF-8 bytes, not decoded.
                            ocspidType.setResponderIDByKey(byKeyVal.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
    }
}
