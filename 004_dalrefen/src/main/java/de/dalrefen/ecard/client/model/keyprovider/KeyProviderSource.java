package de.dalrefen.ecard.client.model.keyprovider;

/**
 * Where a key provider's keys come from.
 */
public enum KeyProviderSource
{
	CARD, SOFTWARE, NET_SIGNER, BNOTK
}
