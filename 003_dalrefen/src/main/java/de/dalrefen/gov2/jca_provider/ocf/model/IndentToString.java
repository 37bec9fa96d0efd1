package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * Gives a text form with each line starting with the indent given.
 */
public interface IndentToString
{
	public String toString(String indent);
}
