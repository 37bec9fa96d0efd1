/*
 * Keeps one byte in a protected field that subclasses read and write directly. The encoded form is
 * a fresh one-element array holding that byte.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

public abstract class AbstractSingleByteField extends AbstractPcscStructure
		implements SingleByteField
{
	protected byte iValue = 0;

	protected AbstractSingleByteField(PcscStructure parent,
			String name,
			String description,
			int position)
			throws IllegalArgumentException
	{
		// A single-byte field has no child structures.
		super(parent, name, description, position, EMPTY_CHILD_STRUCTURE_DEFINITION_LIST);
	}

	@Override
	public void intDestroy()
	{

		iValue = 0;
	}

	@Override
	public final byte[] intGetEncoded()
	{
		// A new array is built on each call, so a caller cannot change iValue through the result.
		return new byte[]
		{ iValue };
	}

	@Override
	public void setBitMask(byte mask, boolean setOrClear)
	{
		iValue = PcscStructure.Util.setBitMask(iValue, mask, setOrClear);
	}

	@Override
	public boolean isBitMaskSet(byte mask)
	{
		// True only when all bits of the mask are set; a zero mask is always true.
		return (iValue & mask) == mask;
	}

	@Override
	public final byte getByte()
	{
		return iValue;
	}

	@Override
	public void setByte(byte value)
	{
		this.iValue = value;
	}

}
