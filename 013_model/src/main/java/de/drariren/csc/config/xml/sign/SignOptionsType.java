package de.drariren.csc.config.xml.sign;

/**
 * Options of a sign request: the sign policy and the signature parameters.
 */
public class SignOptionsType
{
    protected String policy;

    protected SignParametersType signParameters;

    public String getPolicy()
    {
        return policy;
    }

    public void setPolicy(String value)
    {
        this.policy = value;
    }

    public SignParametersType getSignParameters()
    {
        return signParameters;
    }

    public void setSignParameters(SignParametersType value)
    {
        this.signParameters = value;
    }
}
