/*
 * Checks that a masked ByteMatcher match reports a hit and leaves the array it was given
 * unchanged.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ByteMatcherTest
{
	@Test
	void maskedMatchLeavesTheInputUnchanged()
	{
		// Mask F0 on the second byte: 0x4A & 0xF0 = 0x40, so input 3B 4A matches the pattern 3B
		// 40.
		ByteMatcher matcher = new ByteMatcher(new byte[] { 0x3B, 0x40 }, new byte[] { (byte) 0xFF, (byte) 0xF0 });
		byte[] input = { 0x3B, 0x4A };
		assertTrue(matcher.match(input));
		assertArrayEquals(new byte[] { 0x3B, 0x4A }, input);
	}
}
