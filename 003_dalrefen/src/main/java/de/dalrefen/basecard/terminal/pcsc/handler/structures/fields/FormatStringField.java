package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Packs four settings into one byte. Bit 7 holds the system units (0x80), bits 3 to 6 the PIN
 * position (0x78), bit 2 the justification (0x04) and bits 0 to 1 the format type (0x03). Each
 * setter checks its argument, then replaces only its own bits, so the settings can be set in any
 * order without overwriting each other. Each getter masks out its bits and, where needed, shifts
 * them down.
 */
public class FormatStringField extends AbstractSingleByteField
{
	public static final String DEFAULT_NAME = "FormatString";

	public static final String DEFAULT_DESCRIPTION = "formatting options (type, justification and pin position)";

	public static final int DEFAULT_FORMAT_STRING_POSITION = 3;

	public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(
			FormatStringField.class, DEFAULT_FORMAT_STRING_POSITION);

	public static final int JUSTIFICATION_LEFT = 0;

	public static final int JUSTIFICATION_RIGHT = 1;

	public static final int FORMAT_TYPE_BINARY = 0;

	public static final int FORMAT_TYPE_BCD = 1;

	public static final int FORMAT_TYPE_STRING = 2;

	public static final List<Integer> JUSTIFICATION_VALUES = PcscStructure.Util.createUnmodifiableList(Integer.class,
			new int[] { JUSTIFICATION_LEFT, JUSTIFICATION_RIGHT });

	public static final List<Integer> FORMAT_TYPE_VALUES = PcscStructure.Util.createUnmodifiableList(Integer.class,
			new int[] { FORMAT_TYPE_BINARY, FORMAT_TYPE_BCD, FORMAT_TYPE_STRING });

	public static final byte BIT_MASK_SYSTEM_UNITS = (byte) 0x80; // 10000000

	public static final byte BIT_MASK_PIN_POSITION = 0x78; // 01111000

	public static final byte BIT_MASK_JUSTIFICATION = 0x04; // 00000100

	public static final byte BIT_MASK_FORMAT_TYPE = 0x03; // 00000011

	/**
	 * These booleans give the state of each flag bit: clear means bits or left, set means bytes or
	 * right.
	 */
	private static final boolean ENABLED_SYSTEM_UNITS_BITS = false;

	private static final boolean ENABLED_SYSTEM_UNITS_BYTES = true;

	private static final boolean ENABLED_JUSTIFICATION_LEFT = false;

	private static final boolean ENABLED_JUSTIFICATION_RIGHT = true;

	/**
	 * Four bits are free for the position, so 15 is the largest value that fits.
	 */
	public static final int PIN_POSITION_MAXIMUM = 0xf; // 00001111

	private static final int SHIFT_PIN_POSITION = 3;

	public FormatStringField(PcscStructure parent,
			int position)
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	public void setSystemUnits(int systemUnits)
	{
		// Checked against SYSTEM_UNIT_VALUES; then 0 clears bit 7 and 1 sets it.
		PcscStructure.Util.checkArgument(SYSTEM_UNIT_VALUES, systemUnits);
		// 0 = bits, 1 = bytes
		switch (systemUnits)
		{
		case 0:
			setBitMask(BIT_MASK_SYSTEM_UNITS, ENABLED_SYSTEM_UNITS_BITS);
			break;
		case 1:
			setBitMask(BIT_MASK_SYSTEM_UNITS, ENABLED_SYSTEM_UNITS_BYTES);
			break;
		}
	}

	public int getSystemUnits()
	{
		boolean enabled = isBitMaskSet(BIT_MASK_SYSTEM_UNITS);
		int result = -1;
		// The -1 start value is never returned: a clear bit gives 0 (bits) and a set bit gives 1
		// (bytes).
		if (ENABLED_SYSTEM_UNITS_BITS == enabled)
			result = 0;
		else
			result = 1;
		return result;
	}

	public void setPinPosition(int position)
	{
		if (position < 0)
			throw new IllegalArgumentException("position of PIN expected greater equals than 0");
		if (position > PIN_POSITION_MAXIMUM)
			throw new IllegalArgumentException(
					"position of PIN expected less equals than " + PIN_POSITION_MAXIMUM
							+ ", but "
							+ position);
		// Earlier position bits are cleared, then the new ones ORed into place. Example: position 5
		// gives 5 << 3 = 0x28.
		iValue &= ~BIT_MASK_PIN_POSITION;
		// The compound assignment narrows the int back to a byte; the largest position, 15, shifts
		// to 0x78 and fills exactly the masked bits.
		iValue |= (position << SHIFT_PIN_POSITION);
	}

	public int getPinPosition()
	{
		// Example: a byte of 0xAD & 0x78 = 0x28, and shifting right by 3 gives position 5. The
		// mask drops any sign-extended high bits, so the result is never negative.
		int value = iValue & BIT_MASK_PIN_POSITION;
		value >>= SHIFT_PIN_POSITION;
		return value;
	}

	public void setFormatType(int formatType) throws IllegalArgumentException
	{
		PcscStructure.Util.checkArgument(FORMAT_TYPE_VALUES, formatType);
		// The low two bits are cleared, then the new format type is ORed into them.
		iValue &= ~BIT_MASK_FORMAT_TYPE;
		// Format types 0 to 2 fit in the two low bits that were just cleared.
		iValue |= formatType;
	}

	public int getFormatType()
	{
		// The two-bit mask gives 0 to 3, although setFormatType only writes 0 to 2.
		return iValue & BIT_MASK_FORMAT_TYPE;
	}

	public void setJustification(int justification)
	{
		PcscStructure.Util.checkArgument(JUSTIFICATION_VALUES, justification);
		// Left clears bit 2 and right sets it.
		switch (justification)
		{
		case JUSTIFICATION_LEFT:
			setBitMask(BIT_MASK_JUSTIFICATION, ENABLED_JUSTIFICATION_LEFT);
			break;
		case JUSTIFICATION_RIGHT:
			setBitMask(BIT_MASK_JUSTIFICATION, ENABLED_JUSTIFICATION_RIGHT);
			break;
		}
	}

	public int getJustification()
	{
		boolean enabled = isBitMaskSet(BIT_MASK_JUSTIFICATION);
		int result = -1;
		// A clear justification bit reads as left; a set bit reads as right.
		if (ENABLED_JUSTIFICATION_LEFT == enabled)
			result = JUSTIFICATION_LEFT;
		else
			result = JUSTIFICATION_RIGHT;
		return result;
	}

	@Override
	public boolean intValid()
	{
		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList()
	{
		return EMPTY_STRING_LIST;
	}

	@Override
	public String toString()
	{
		// Format type 3, which only a raw setByte could produce, is shown as BINARY.
		return super.toString() + "bits: " + PcscStructure.Util.toBitString(iValue) + "\n"
				+ "system units: " + (getSystemUnits() == 1 ? "bytes" : "bits")
				+ "\n" + "position of PIN: " + getPinPosition() + "\n" + "justification: " +
				(getJustification() == JUSTIFICATION_LEFT ? "left" : "right") + "\n"
				+ "format type: " +
				(getFormatType() == FORMAT_TYPE_STRING ? "STRING"
						: (getFormatType() == FORMAT_TYPE_BCD ? "BCD" : "BINARY"))
				+ "\n";
	}
}
