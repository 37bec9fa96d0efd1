package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Keeps three completion conditions for PIN entry as flag bits in one byte: 0x01 for maximum size
 * reached, 0x02 for validation key pressed and 0x04 for timeout. Each setter sets or clears one
 * bit through setBitMask, and each getter tests it with isBitMaskSet. BIT_MASK_ALL covers all
 * three at once. DEFAULT_STRUCTURE ties this class to position 7.
 */
public class EntryValidationConditionField extends AbstractSingleByteField
{
	public static final String DEFAULT_NAME = "EntryValidationCondition";

	public static final String DEFAULT_DESCRIPTION = "conditions under which PIN entry should considered complete";

	public static final int DEFAULT_POSITION = 7;

	/**
	 * Pairs this class with DEFAULT_POSITION, 7, to describe where the field goes in its parent
	 * structure.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(
			EntryValidationConditionField.class, DEFAULT_POSITION);

	public static final byte BIT_MASK_MAX_SIZE_REACHED = 1;

	public static final byte BIT_MASK_VALIDATION_KEY_PRESSED = 2;

	public static final byte BIT_MASK_TIMEOUT_OCCURRED = 4;

	/**
	 * 1 | 2 | 4 = 7, the three low bits.
	 */
	public static final byte BIT_MASK_ALL = BIT_MASK_MAX_SIZE_REACHED
			| BIT_MASK_VALIDATION_KEY_PRESSED
			| BIT_MASK_TIMEOUT_OCCURRED;

	public EntryValidationConditionField(PcscStructure parent,
			int position) throws InstantiationException,
					IllegalAccessException
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	public void setMaximumSizeReachedEnabled(boolean enabled)
	{
		setBitMask(BIT_MASK_MAX_SIZE_REACHED, enabled);
	}

	public void setValidationKeyEnabled(boolean enabled)
	{
		setBitMask(BIT_MASK_VALIDATION_KEY_PRESSED, enabled);
	}

	public void setTimeoutEnabled(boolean enabled)
	{
		setBitMask(BIT_MASK_TIMEOUT_OCCURRED, enabled);
	}

	public void setAllEnabled(boolean enabled)
	{
		// Sets or clears all three condition bits at once.
		setBitMask(BIT_MASK_ALL, enabled);
	}

	public boolean isMaximumSizeReachendEnabled()
	{
		return isBitMaskSet(BIT_MASK_MAX_SIZE_REACHED);
	}

	public boolean isValidationKeyPressedEnabled()
	{
		return isBitMaskSet(BIT_MASK_VALIDATION_KEY_PRESSED);
	}

	public boolean isTimeoutOccuredEnabled()
	{
		return isBitMaskSet(BIT_MASK_TIMEOUT_OCCURRED);
	}

	public boolean isAllEnabled()
	{
		// True only when all three bits are set. Example: a byte of 0x03 gives 0x03 & 0x07 = 0x03,
		// not 0x07, so false.
		return isBitMaskSet(BIT_MASK_ALL);
	}

	@Override
	public String toString()
	{
		// Shows the raw bits, then each of the three conditions decoded from its own bit.
		return super.toString() + "bits: " + PcscStructure.Util.toBitString(iValue) + "\n"
				+ "max size reached: " + isMaximumSizeReachendEnabled() + "\n"
				+ "validation key pressed: " + isValidationKeyPressedEnabled() + "\n"
				+ "timeout occured: " + isTimeoutOccuredEnabled() + "\n";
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

}
