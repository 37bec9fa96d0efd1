/*
 * JAXB-bound batch sign request holding a map of byte arrays to sign, keyed by string, together
 * with the signature and digest algorithm URIs. Field access means JAXB reads and writes the
 * fields directly, in the element order given by propOrder, and all three elements are declared
 * required.
 */
package de.drariren.csc.signservice.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains the data for a signature at RAW signature format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "toBeSignedMap", "signatureAlgorithmURI", "digestAlgorithmURI" })
@XmlRootElement(name = "RawSignBatchRequest")
public class RawSignBatchRequest
{

    // Protected, unlike the two algorithm fields, so subclasses can reach the map without the
    // getter and may see it null.
    @XmlElement(required = true)
    protected Map<String, byte[]> toBeSignedMap;
    @XmlElement(required = true)
    private String signatureAlgorithmURI;
    @XmlElement(required = true)
    private String digestAlgorithmURI;

    /**
     * Gets a map containing pairs of document ID and document hash.
     *
     * @return map containing the data to be signed
     */
    public Map<String, byte[]> getToBeSignedMap()
    {
        // Creating the map on first access means callers never receive null, and entries put into
        // the returned map become part of this request.
        if (this.toBeSignedMap == null)
        {
            this.toBeSignedMap = new HashMap<>();
        }
        return this.toBeSignedMap;
    }

    public String getSignatureAlgorithmURI()
    {
        return signatureAlgorithmURI;
    }

    public void setSignatureAlgorithmURI(String signatureAlgorithmURI)
    {
        this.signatureAlgorithmURI = signatureAlgorithmURI;
    }

    public String getDigestAlgorithmURI()
    {
        return digestAlgorithmURI;
    }

    public void setDigestAlgorithmURI(String digestAlgorithmURI)
    {
        this.digestAlgorithmURI = digestAlgorithmURI;
    }
}
