package de.dalrefen.gov2.jca_provider.ocf.channel.util;

import java.util.Arrays;

/**
 * Padding of secure messaging data.
 */
public final class SMUtil
{
	private static final byte ISO_PAD_START = (byte) 0x80;

	private SMUtil()
	{
	}

	/**
	 * ISO/IEC 7816-4 padding: 0x80, then 0x00 up to a multiple of the block size (always at least
	 * one byte is added).
	 */
	public static byte[] padISO(byte[] data, int blockSize)
	{
		final byte[] input = data != null ? data : new byte[0];
		final int length = (input.length / blockSize + 1) * blockSize;
		final byte[] result = Arrays.copyOf(input, length);
		result[input.length] = ISO_PAD_START;
		return result;
	}

	/**
	 * Removes ISO/IEC 7816-4 padding.
	 *
	 * @throws IllegalArgumentException if the data is not padded so
	 */
	public static byte[] unpadISO(byte[] data, int blockSize) throws IllegalArgumentException
	{
		if (data == null || data.length == 0 || data.length % blockSize != 0)
		{
			throw new IllegalArgumentException("data length is no multiple of block size " + blockSize);
		}
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0x00)
		{
			i--;
		}
		if (i < 0 || data[i] != ISO_PAD_START || data.length - i > blockSize)
		{
			throw new IllegalArgumentException("no ISO/IEC 7816-4 padding found");
		}
		return Arrays.copyOf(data, i);
	}

	/**
	 * Appends the pad byte up to a multiple of the block size (nothing if the length is one
	 * already).
	 */
	public static byte[] padToBlocksize(byte[] data, byte pad, int blockSize)
	{
		final byte[] input = data != null ? data : new byte[0];
		final int length = ((input.length + blockSize - 1) / blockSize) * blockSize;
		final byte[] result = Arrays.copyOf(input, length);
		Arrays.fill(result, input.length, length, pad);
		return result;
	}
}
