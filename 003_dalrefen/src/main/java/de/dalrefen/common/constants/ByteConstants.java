package de.dalrefen.common.constants;

/**
 * Bit masks of a byte.
 */
public interface ByteConstants {

	byte MASK_BIT8 = (byte) 0x80;
}
