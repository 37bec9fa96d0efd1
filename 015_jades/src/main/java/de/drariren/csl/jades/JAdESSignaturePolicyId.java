/*
 * Plain holder for a signature policy identifier: an OID, a digest algorithm name and digest
 * value, a flag and a list of qualifiers. They are exposed through getters and setters with longer
 * names than the fields.
 */
package de.drariren.csl.jades;

import java.util.List;

public class JAdESSignaturePolicyId
{
	private JAdESOID id;

	private String digAlg;

	private byte[] digVal;

	/**
	 * Defaults to false until the setter is called.
	 */
	private boolean digPSp;

	/**
	 * Holds the very list passed to the setter, and stays null until set.
	 */
	private List<JAdESSignaturePolicyQualifier> sigPQuals;

	public JAdESOID getSignaturePolicyId()
	{
		return id;
	}

	public void setSignaturePolicyId(JAdESOID id)
	{
		this.id = id;
	}

	public String getSignaturePolicyDigestAlgorithm()
	{
		return digAlg;
	}

	public void setSignaturePolicyDigestAlgorithm(String digAlg)
	{
		this.digAlg = digAlg;
	}

	public byte[] getSignaturePolicyDigestValue()
	{
		return digVal;
	}

	public void setSignaturePolicyDigestValue(byte[] digVal)
	{
		this.digVal = digVal;
	}

	public boolean isDigestComputedAsDefiniedInSpecification()
	{
		return digPSp;
	}

	public void setDigestComputedAsDefiniedInSpecification(boolean digPSp)
	{
		this.digPSp = digPSp;
	}

	public List<JAdESSignaturePolicyQualifier> getSigngaturePolicyQualifiers()
	{
		return sigPQuals;
	}

	public void setSigngaturePolicyQualifiers(List<JAdESSignaturePolicyQualifier> sigPQuals)
	{
		this.sigPQuals = sigPQuals;
	}
}
