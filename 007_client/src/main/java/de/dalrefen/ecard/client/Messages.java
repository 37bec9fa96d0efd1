package de.dalrefen.ecard.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts: the project bundle overrides the framework bundle.
 */
public final class Messages
{
	public enum ResourcesType
	{
		project, framework
	}

	/** the project bundle WebSigner adds in its init; loaded on first use where none was added before */
	private static final String PROJECT_BUNDLE = "de.dalrefen.ecard.client.gui.web_signer_messages";

	private static final Map<ResourcesType, ResourceBundle> BUNDLES = new EnumMap<>(ResourcesType.class);

	private Messages()
	{
	}

	public static synchronized void addResourceBundle(ResourcesType type, String name, ResourceBundle bundle)
	{
		BUNDLES.put(type, bundle);
	}

	/**
	 * @return the text for the key, the key itself if no bundle has it
	 */
	public static synchronized String getString(String key)
	{
		if (!BUNDLES.containsKey(ResourcesType.project))
		{
			BUNDLES.put(ResourcesType.project, ResourceBundle.getBundle(PROJECT_BUNDLE));
		}
		for (ResourcesType type : ResourcesType.values())
		{
			ResourceBundle bundle = BUNDLES.get(type);
			if (bundle != null)
			{
				try
				{
					return bundle.getString(key);
				}
				catch (MissingResourceException e)
				{
					// next bundle
				}
			}
		}
		return key;
	}
}
