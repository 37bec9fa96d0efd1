/*
 * JAXB-bound input of CertificateRequestGenerator.generateRequest: field access binds the fields
 * directly, propOrder fixes the XML element order, and each byte array travels as a hexBinary
 * string that HexBinaryAdapter turns into bytes.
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
 * Input of a certificate request: the holder data (CHR, CAR, CHAT), the root and old CV certificates, the old private key and the certificate description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRequestInputType", propOrder = {
    "additionalData",
    "rootCVC",
    "oldCVC",
    "oldPrivateKey",
    "certificateDescription"
})
public class CertificateRequestInputType {

    // Optional; its CHR and CAR, when set, override the values the generator would otherwise
    // derive.
    protected AdditionalDataType additionalData;

    // Required by the generator, which rejects a request without it; it supplies the curve, the
    // algorithm OID and the default CA reference.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] rootCVC;

    // Optional; lets the generator count up the holder reference and, together with oldPrivateKey,
    // add the outer signature.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] oldCVC;

    // The PKCS#8 encoding of the old EC private key, decoded with the BC KeyFactory; it is ignored
    // without oldCVC.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] oldPrivateKey;

    // Hashed into the request's extension and passed back unchanged in the output.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] certificateDescription;

    public AdditionalDataType getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(AdditionalDataType value) {
        this.additionalData = value;
    }

    public byte[] getRootCVC() {
        return rootCVC;
    }

    public void setRootCVC(byte[] value) {
        this.rootCVC = value;
    }

    public byte[] getOldCVC() {
        return oldCVC;
    }

    public void setOldCVC(byte[] value) {
        this.oldCVC = value;
    }

    public byte[] getOldPrivateKey() {
        return oldPrivateKey;
    }

    public void setOldPrivateKey(byte[] value) {
        this.oldPrivateKey = value;
    }

    public byte[] getCertificateDescription() {
        return certificateDescription;
    }

    public void setCertificateDescription(byte[] value) {
        this.certificateDescription = value;
    }
}
