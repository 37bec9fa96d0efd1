/*
 * JAXB-bound holder for the signature algorithm, digest algorithm, signing certificate bytes and
 * signing time, written in that element order with field access. The three-argument constructor
 * fills everything except the digest algorithm, which needs its own setter call afterwards. The
 * no-argument constructor leaves every field null for JAXB to fill.
 */
package de.drariren.csc.signservice.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains information about the signature (e.g. signature algorithm)
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "signatureAlgorithm", "digestAlgorithm", "signingCertificate", "signingTime" })
@XmlRootElement(name = "SignatureMetaData")
public class SignatureMetaData
{
    private String signatureAlgorithm;

    private String digestAlgorithm;

    // Stored and returned by reference, so the same array is shared with callers and changes they
    // make show up here.
    private byte[] signingCertificate;

    // Kept as an opaque string; no format is parsed or checked here.
    private String signingTime;

    // Static, so JAXB field access leaves it out of the XML; it only holds a fixed name string for
    // other code to use.
    public static final String HTTP_HEADER_SIGNATURE_META_DATA = "X-Drariren-SignatureMetaData";


    // digestAlgorithm is not a parameter and stays null until setDigestAlgorithm is called.
    public SignatureMetaData(String signatureAlgorithm, byte[] signingCertificate,
            String signingTime)
    {
        super();
        this.signatureAlgorithm = signatureAlgorithm;
        this.signingCertificate = signingCertificate;
        this.signingTime = signingTime;
    }


    public SignatureMetaData()
    {
        // Parameterless constructor required by JAXB
    }


    /**
     * @return the signatureAlgorithm
     */
    public String getSignatureAlgorithm()
    {
        return this.signatureAlgorithm;
    }


    /**
     * @return the signingCertificate
     */
    public byte[] getSigningCertificate()
    {
        return this.signingCertificate;
    }


    /**
     * @return the signingTime
     */
    public String getSigningTime()
    {
        return this.signingTime;
    }


    public void setSignatureAlgorithm(String signatureAlgorithm)
    {
        this.signatureAlgorithm = signatureAlgorithm;
    }


    public void setSigningCertificate(byte[] signingCertificate)
    {
        this.signingCertificate = signingCertificate;
    }


    public void setSigningTime(String signingTime)
    {
        this.signingTime = signingTime;
    }


    public String getDigestAlgorithm()
    {
        return this.digestAlgorithm;
    }


    public void setDigestAlgorithm(String digestAlgorithm)
    {
        this.digestAlgorithm = digestAlgorithm;
    }

}
