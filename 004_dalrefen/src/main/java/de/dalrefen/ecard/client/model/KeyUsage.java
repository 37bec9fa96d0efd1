package de.dalrefen.ecard.client.model;

/**
 * What a chosen key is used for.
 */
public enum KeyUsage
{
	SIGNATURE, ENCRYPTION
}
