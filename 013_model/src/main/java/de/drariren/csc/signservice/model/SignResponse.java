/*
 * JAXB-bound sign result with field access, written in the order signedData, failureData,
 * signatureMetaData. It can hold signed bytes, a failure text and signature metadata, each set on
 * its own and left null when unset.
 */
package de.drariren.csc.signservice.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "signedData", "failureData", "signatureMetaData" })
@XmlRootElement(name = "SignResponse")
public class SignResponse
{

    // The array is stored and returned by reference, so later changes made to it by a caller show
    // up in this response.
    protected byte[] signedData;

    private String failureData;

    private SignatureMetaData signatureMetaData;

    public byte[] getSignedData()
    {
        return this.signedData;
    }

    public void setSignedData(byte[] value)
    {
        this.signedData = value;
    }

    public String getFailureData()
    {
        return this.failureData;
    }

    public void setFailureData(String failureData)
    {
        this.failureData = failureData;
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
