package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _CertRequestOutput_QNAME = new QName("http://www.dalrefen.de/CertificateRequest", "certRequestOutput");
    private final static QName _CertRequestInput_QNAME = new QName("http://www.dalrefen.de/CertificateRequest", "certRequestInput");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CertificateRequestInputType }
     * 
     */
    public CertificateRequestInputType createCertificateRequestInputType() {
        return new CertificateRequestInputType();
    }

    /**
     * Create an instance of {@link CertificateRequestOutputType }
     * 
     */
    public CertificateRequestOutputType createCertificateRequestOutputType() {
        return new CertificateRequestOutputType();
    }

    /**
     * Create an instance of {@link AdditionalDataType }
     * 
     */
    public AdditionalDataType createAdditionalDataType() {
        return new AdditionalDataType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateRequestOutputType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dalrefen.de/CertificateRequest", name = "certRequestOutput")
    public JAXBElement<CertificateRequestOutputType> createCertRequestOutput(CertificateRequestOutputType value) {
        // The wrapper gives the value its root element name so it can be marshalled as a document.
        // Scope null makes it a global element.
        return new JAXBElement<CertificateRequestOutputType>(_CertRequestOutput_QNAME, CertificateRequestOutputType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateRequestInputType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dalrefen.de/CertificateRequest", name = "certRequestInput")
    public JAXBElement<CertificateRequestInputType> createCertRequestInput(CertificateRequestInputType value) {
        // Same wrapping for the input document.
        return new JAXBElement<CertificateRequestInputType>(_CertRequestInput_QNAME, CertificateRequestInputType.class, null, value);
    }

}
