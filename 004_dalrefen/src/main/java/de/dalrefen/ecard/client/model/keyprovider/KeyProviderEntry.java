/*
 * Immutable pair of key source and key usage that a provider button is tagged with; the
 * constructor takes both as given, null included.
 */
package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.model.KeyUsage;

/**
 * The kind of key provider a button stands for.
 */
public class KeyProviderEntry
{
	private final KeyProviderSource source;

	private final KeyUsage keyUsage;

	public KeyProviderEntry(KeyProviderSource source, KeyUsage keyUsage)
	{
		this.source = source;
		this.keyUsage = keyUsage;
	}

	public KeyProviderSource getSource()
	{
		return source;
	}

	public KeyUsage getKeyUsage()
	{
		return keyUsage;
	}
}
