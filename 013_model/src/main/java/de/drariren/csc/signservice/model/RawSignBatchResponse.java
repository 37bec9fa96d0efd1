package de.drariren.csc.signservice.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains the RAW signatures of a signature request
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "signatureValueMap", "signatureMetaData" })
@XmlRootElement(name = "RawSignBatchResponse")
public class RawSignBatchResponse
{

    protected Map<String, byte[]> signatureValueMap;

    protected SignatureMetaData signatureMetaData;

    /**
     * Gets map of resulting signatures. Associated hashes can be found in {@link de.drariren.csc.signservice.model.RawSignBatchRequest}
     *
     * @return map of signatures
     */
    public Map<String, byte[]> getSignatureValueMap()
    {
        // Unlike the request map, this is null until set is first called, so callers must check
        // before iterating.
        return this.signatureValueMap;
    }

    // Creates the map on first use. A second call with the same ID overwrites the earlier
    // signature value.
    public void set(String uuid, byte[] signatureValue)
    {
        if (this.signatureValueMap == null)
        {
            this.signatureValueMap = new HashMap<>();
        }
        this.signatureValueMap.put(uuid, signatureValue);
    }

    /**
     * @return the signatureMetaData
     */
    public SignatureMetaData getSignatureMetaData()
    {
        return this.signatureMetaData;
    }

    /**
     * @param signatureMetaData the signatureMetaData to set
     */
    public void setSignatureMetaData(SignatureMetaData signatureMetaData)
    {
        this.signatureMetaData = signatureMetaData;
    }

}
