/*
 * Four string settings of a signature, each null until set, with no checks or defaults.
 */
package de.drariren.csc.config.xml.sign;

/**
 * Signature parameters of a sign request.
 */
public class SignParametersType
{
    protected String signatureType;

    protected String outputFormat;

    /**
     * The two URI fields hold plain strings, and no check here confirms that they are URIs or that
     * they fit each other.
     */
    protected String digestAlgorithmURI;

    protected String signatureAlgorithmURI;

    public String getSignatureType()
    {
        return signatureType;
    }

    public void setSignatureType(String value)
    {
        this.signatureType = value;
    }

    public String getOutputFormat()
    {
        return outputFormat;
    }

    public void setOutputFormat(String value)
    {
        this.outputFormat = value;
    }

    public String getDigestAlgorithmURI()
    {
        return digestAlgorithmURI;
    }

    public void setDigestAlgorithmURI(String value)
    {
        this.digestAlgorithmURI = value;
    }

    public String getSignatureAlgorithmURI()
    {
        return signatureAlgorithmURI;
    }

    public void setSignatureAlgorithmURI(String value)
    {
        this.signatureAlgorithmURI = value;
    }
}
