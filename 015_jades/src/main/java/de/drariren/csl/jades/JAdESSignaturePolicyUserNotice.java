/*
 * Plain holder for a policy user notice with an organization name, a list of notice numbers and
 * explicit text. Every field is null until its setter runs.
 */
package de.drariren.csl.jades;

import java.util.List;

public class JAdESSignaturePolicyUserNotice
{
	private String organization;

	private List<Integer> noticeNumbers;

	private String explText;

	public String getOrganization()
	{
		return organization;
	}

	public void setOrganization(String organization)
	{
		this.organization = organization;
	}

	public List<Integer> getNoticeNumbers()
	{
		return noticeNumbers;
	}

	public void setNoticeNumbers(List<Integer> noticeRefs)
	{
		// Keeps the list passed in by reference.
		this.noticeNumbers = noticeRefs;
	}

	public String getExplicitText()
	{
		return explText;
	}

	public void setExplicitText(String explText)
	{
		this.explText = explText;
	}
}
