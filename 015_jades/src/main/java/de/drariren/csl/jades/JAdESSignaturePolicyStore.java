/*
 * Plain holder for a stored signature policy: the policy document bytes, a local URI string and a
 * document specification OID, each null until set.
 */
package de.drariren.csl.jades;

public class JAdESSignaturePolicyStore
{
	private byte[] sigPolDoc;

	private String sigPolLocalURI;

	private JAdESOID spDSpec;

	/**
	 * Returns the stored array itself, so a caller's changes to it reach this object.
	 */
	public byte[] getSignaturePolicyBytes()
	{
		return sigPolDoc;
	}

	public void setSignaturePolicyBytes(byte[] policyBytes)
	{
		this.sigPolDoc = policyBytes;
	}

	public String getSignaturePolicyLocalURI()
	{
		return sigPolLocalURI;
	}

	public void setSignaturePolicyLocalURI(String policyLocalURI)
	{
		this.sigPolLocalURI = policyLocalURI;
	}

	public JAdESOID getSignaturePolicyDocumentSpecification()
	{
		return spDSpec;
	}

	public void setSignaturePolicyDocumentSpecification(JAdESOID spDSpec)
	{
		this.spDSpec = spDSpec;
	}
}
