package de.dalrefen.ecard.client;

/**
 * Values of the setup property signer.process.
 */
public enum ProcessKey
{
	SIGN("sign"), ENCRYPT("encrypt"), DECRYPT("decrypt");

	private final String property;

	ProcessKey(String property)
	{
		this.property = property;
	}

	/**
	 * @return the process for the property value (case ignored), null for an unknown value
	 */
	public static ProcessKey forProperty(String value)
	{
		for (ProcessKey key : values())
		{
			if (key.property.equalsIgnoreCase(value.trim()))
			{
				return key;
			}
		}
		return null;
	}

	/**
	 * @return the class-path folder provider/&lt;name&gt; holding provider.properties
	 */
	public String getProvider()
	{
		return "signer";
	}
}
