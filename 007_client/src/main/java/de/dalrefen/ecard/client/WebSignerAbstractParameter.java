package de.dalrefen.ecard.client;

/**
 * Parameters handed to the web edition by the calling page.
 */
public abstract class WebSignerAbstractParameter
{
	public abstract String getConfigurationXML();

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [configurationXML=" + getConfigurationXML() + "]";
	}
}
