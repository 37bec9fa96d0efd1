package de.drariren.csc.signservice.model;

import de.drariren.csl.raw.sign.SignedDocumentImpl;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Holds a RAW signature value together with some additional meta data.
 *
 */
public class RAWSignedDocumentImpl extends SignedDocumentImpl
{
    /**
     * The constructor never sets this, so it stays null until setDocumentId is called.
     */
    private String documentId;

    /**
     * @see de.drariren.csl.raw.sign.SignedDocumentImpl#SignedDocumentImpl(String, byte[], PublicKey, List, String, byte[])
     */
    public RAWSignedDocumentImpl(String signatureAlgorithmURI, byte[] signatureValue,
            PublicKey signerPublicKey, List<Certificate> signerCertificateChain, String digestAlgorithmURI,
            byte[] digestValue) throws NullPointerException, IllegalArgumentException
    {
        // No checks happen here, so the declared exceptions can only come from the superclass
        // constructor.
        super(signatureAlgorithmURI, signatureValue, signerPublicKey, signerCertificateChain,
                digestAlgorithmURI, digestValue);
    }

    /**
     * Sets the document ID associated with this signature.
     *
     * @param documentId document ID
     */
    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    /**
     * Returns the document ID associated with this signature.
     * @return document ID
     */
    public String getDocumentId()
    {
        return this.documentId;
    }

}
