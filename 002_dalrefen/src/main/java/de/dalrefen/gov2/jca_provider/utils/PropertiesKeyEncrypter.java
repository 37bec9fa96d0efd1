package de.dalrefen.gov2.jca_provider.utils;

import java.nio.charset.StandardCharsets;

/**
 * Turns a properties key into the form it is stored under (for example a hash of it).
 */
public interface PropertiesKeyEncrypter
{
	/**
	 * Keeps the key as it is (its UTF-8 text).
	 */
	public static final PropertiesKeyEncrypter DEFAULT = data -> new String(data, StandardCharsets.UTF_8);

	String encryptKey(byte[] data);

	default String encryptKey(String value)
	{
		return value == null ? null : encryptKey(value.getBytes(StandardCharsets.UTF_8));
	}

	default String encryptKey(Object obj)
	{
		if (obj instanceof byte[])
		{
			return encryptKey((byte[]) obj);
		}
		return obj == null ? null : encryptKey(obj.toString());
	}
}
