package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

/**
 * PCSC structure consisting of a single byte.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public interface SingleByteField extends PcscStructure {

	/**
	 * PCSC structure default value.
	 */
	byte DEFAULT_VALUE = (byte) 0x00;


	/**
	 * set chooses whether the mask bits are set or cleared. PINBlockStringField and
	 * PINLengthFormatField override this to always throw.
	 */
	void setBitMask(byte bitMask, boolean set);

	/**
	 * Test whether a bit is set.
	 *
	 * @param mask bit mask.
	 * @return true: bit mask is set correctly; false: if not.
	 */
	boolean isBitMaskSet(byte mask);

	/**
	 * Get current value.
	 *
	 * @return current value.
	 */
	byte getByte();

	/**
	 * Set byte of that structure.
	 *
	 * @param value value to be set.
	 */
	void setByte(byte value);
}
