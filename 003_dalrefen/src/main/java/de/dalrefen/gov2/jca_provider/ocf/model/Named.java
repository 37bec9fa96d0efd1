package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * An object with a name (and an optional description).
 */
public interface Named
{
	public String getName();

	public void initName(String name);

	public default String getDescription()
	{
		return null;
	}
}
