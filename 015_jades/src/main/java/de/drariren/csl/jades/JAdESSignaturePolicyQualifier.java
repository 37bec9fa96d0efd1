/*
 * Plain holder for one signature policy qualifier, which may carry a user notice, a download URL
 * string and a document specification OID. Each field stays null until its setter is called.
 */
package de.drariren.csl.jades;

public class JAdESSignaturePolicyQualifier
{
	private JAdESSignaturePolicyUserNotice spUserNotice;

	/**
	 * Kept as a plain string, with no URL syntax checked here.
	 */
	private String spURI;

	private JAdESOID spDSpec;

	public JAdESSignaturePolicyUserNotice getSignaturePolicyUserNotice()
	{
		return spUserNotice;
	}

	public void setSignaturePolicyUserNotice(JAdESSignaturePolicyUserNotice spUserNotice)
	{
		this.spUserNotice = spUserNotice;
	}

	public String getSignaturePolicyDownloadURL()
	{
		return spURI;
	}

	public void setSignaturePolicyDownloadURL(String spURI)
	{
		this.spURI = spURI;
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
