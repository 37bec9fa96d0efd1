package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

import java.util.List;

/**
 * Keeps two confirmation flags in one byte: bit 0 (0x01) for confirmation requested and bit 1
 * (0x02) for the current PIN requested. Each setter sets or clears its bit through setBitMask, and
 * the getters test it with isBitMaskSet. BIT_MASK_ALL acts on both bits at once.
 */
public class ConfirmPINField extends AbstractSingleByteField
{
	public static final String DEFAULT_NAME = "ConfirmPIN";

	public static final String DEFAULT_DESCRIPTION = "flags governing need for confirmation of new PIN";

	public static final byte BIT_MASK_CONFIRMATION_REQUESTED = (byte) 0x01;

	public static final byte BIT_MASK_CURRENT_PIN_REQUESTED = (byte) 0x02;

	/**
	 * 0x01 | 0x02 = 0x03.
	 */
	public static final byte BIT_MASK_ALL = (byte) (BIT_MASK_CONFIRMATION_REQUESTED
			| BIT_MASK_CURRENT_PIN_REQUESTED);

	public ConfirmPINField(PcscStructure parent,
			int position) throws InstantiationException,
					IllegalAccessException
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	public void setConfirmationRequestedEnabled(boolean enabled)
	{
		setBitMask(BIT_MASK_CONFIRMATION_REQUESTED, enabled);
	}

	public void setCurrentPINRequestedEnabled(boolean enabled)
	{
		setBitMask(BIT_MASK_CURRENT_PIN_REQUESTED, enabled);
	}

	public void setAllEnabled(boolean enabled)
	{
		// Sets or clears both flag bits in one call.
		setBitMask(BIT_MASK_ALL, enabled);
	}

	public boolean isConfirmationRequested()
	{
		return isBitMaskSet(BIT_MASK_CONFIRMATION_REQUESTED);
	}

	public boolean isCurrentPINRequested()
	{
		return isBitMaskSet(BIT_MASK_CURRENT_PIN_REQUESTED);
	}

	public boolean isAllEnabled()
	{
		// True only when both bits are set; a byte of 0x01 gives 0x01, which is not 0x03, so
		// false.
		return isBitMaskSet(BIT_MASK_ALL);
	}

	@Override
	public String toString()
	{
		// Shows the raw bits followed by each flag decoded on its own.
		return super.toString() + "bits: " + PcscStructure.Util.toBitString(iValue) + "\n"
				+ "confirmation requested: " + isConfirmationRequested() + "\n"
				+ "current PIN requested: " + isCurrentPINRequested() + "\n";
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
