package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * An object with a numeric id.
 */
public interface ID
{
	public long getID();

	public void initID(long id);
}
