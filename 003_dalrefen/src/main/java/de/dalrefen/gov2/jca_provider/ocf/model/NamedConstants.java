package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * Name of an object without (or no longer with) a name.
 */
public interface NamedConstants
{
	public static final String NO_NAME = "";
}
