/*
 * Holds the result of a certificate request for XML binding. JAXB reads and writes the three
 * fields directly, in the order request, privateKey, certDescription, each as hexBinary text
 * through HexBinaryAdapter.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Output of a certificate request: the encoded request, the private key of the new key pair and the certificate description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRequestOutputType", propOrder = {
    "request",
    "privateKey",
    "certDescription"
})
public class CertificateRequestOutputType {

    // The element is declared as String because the adapter turns the byte array into hex text
    // when marshalling and back into bytes when unmarshalling.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] request;

    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] privateKey;

    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] certDescription;

    // Returns the stored array itself, so changes a caller makes to it show up in later
    // marshalling; the setters keep the given reference in the same way.
    public byte[] getRequest() {
        return request;
    }

    public void setRequest(byte[] value) {
        this.request = value;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] value) {
        this.privateKey = value;
    }

    public byte[] getCertDescription() {
        return certDescription;
    }

    public void setCertDescription(byte[] value) {
        this.certDescription = value;
    }
}
