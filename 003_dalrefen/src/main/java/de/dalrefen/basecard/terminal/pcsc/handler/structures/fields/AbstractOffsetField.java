/*
 * Holds an unsigned offset of 0 to 255 in the single inherited byte. It can be written only
 * through setOffset; the generic byte and bit-mask setters throw.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

public abstract class AbstractOffsetField extends AbstractSingleByteField
		implements OffsetField
{
	public AbstractOffsetField(PcscStructure parent,
			String name,
			String description,
			int position) throws IllegalArgumentException
	{
		super(parent, name, description, position);
	}

	@Override
	public final void setOffset(int offset)
	{
		if (offset < 0)
			throw new IllegalArgumentException("offset expected to be greater equals than 0");
		// The cast keeps only the low eight bits, so 256 is stored as 0 and 300 as 44.
		iValue = (byte) offset;
	}

	@Override
	public final int getOffset()
	{
		// Masking reads the byte as unsigned; a stored 0xff gives 255, not -1.
		return 0xff & iValue;
	}

	@Override
	public final String toString()
	{
		return super.toString() + "offset: " + getOffset() + "\n";
	}

	@Override
	public final void setBitMask(byte mask, boolean setOrClear)
	{
		throw new IllegalArgumentException("use setOffset() instead of setBitMask()");
	}

	@Override
	public final void setByte(byte value)
	{
		throw new IllegalArgumentException("use setOffset() instead of setBitMask()");
	}

	@Override
	public boolean intValid()
	{
		return true;
	}

}
