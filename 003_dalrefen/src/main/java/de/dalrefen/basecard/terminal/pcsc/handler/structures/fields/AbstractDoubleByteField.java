/*
 * Keeps a two-byte value in a private array and exposes it by index (0 or 1) or through first and
 * second byte helpers. Every index-based method first checks the index against INDICES, then reads
 * or writes the array slot. The first and second byte methods only delegate with a fixed index.
 * The encoded form is the array itself.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

import java.util.List;

public abstract class AbstractDoubleByteField extends AbstractPcscStructure
		implements DoubleByteField
{

	/**
	 * Holds the only two indices, 0 and 1; every index-taking method passes its index to
	 * checkArgument with this list before touching the array.
	 */
	protected static final List<Integer> INDICES = PcscStructure.Util.createUnmodifiableList(Integer.class,
			new int[] { IDX_FIRST_BYTE, IDX_SECOND_BYTE });

	private static final byte[] DEFAULT_VALUE = new byte[]
	{ 0, 0 };

	private byte[] iValue = DEFAULT_VALUE;

	protected AbstractDoubleByteField(PcscStructure parent,
			String name,
			String description,
			int position)
	{
		super(parent, name, description, position, null);

		// Each instance gets its own zeroed two-byte array, so writes go to per-instance storage
		// rather than to the shared DEFAULT_VALUE.
		iValue = new byte[DEFAULT_VALUE.length];
	}

	@Override
	public void intDestroy()
	{

		iValue = DEFAULT_VALUE;

	}

	@Override
	public final byte[] intGetEncoded()
	{
		// Returns the internal array, not a copy, so changes made by the caller show up in the
		// field.
		return iValue;
	}

	@Override
	public final void setFirstByte(byte value)
	{
		setByte(IDX_FIRST_BYTE, value);
	}

	@Override
	public final void setSecondByte(byte value)
	{
		setByte(IDX_SECOND_BYTE, value);
	}

	@Override
	public final byte getFirstByte()
	{
		return getByte(IDX_FIRST_BYTE);
	}

	@Override
	public final byte getSecondByte()
	{
		return getByte(IDX_SECOND_BYTE);
	}

	@Override
	public final void setByte(int idx, byte value)
	{
		PcscStructure.Util.checkArgument(INDICES, idx);
		iValue[idx] = value;
	}

	@Override
	public final byte getByte(int idx)
	{
		PcscStructure.Util.checkArgument(INDICES, idx);
		return iValue[idx];
	}

	@Override
	public final boolean isByteBitMaskSet(int idx, byte mask)
	{
		PcscStructure.Util.checkArgument(INDICES, idx);
		// True only when every bit of the mask is set. Example: byte 0x05 with mask 0x04 gives
		// true; with mask 0x06, 0x05 & 0x06 = 0x04, which is not 0x06, so false.
		return (iValue[idx] & mask) == mask;
	}

	@Override
	public final boolean isFirstByteBitMaskSet(byte mask)
	{
		return isByteBitMaskSet(IDX_FIRST_BYTE, mask);
	}

	@Override
	public final boolean isSecondByteBitMaskSet(byte mask)
	{
		return isByteBitMaskSet(IDX_SECOND_BYTE, mask);
	}

	@Override
	public final void setByteBitMask(int idx, byte mask, boolean setOrClear)
	{
		PcscStructure.Util.checkArgument(INDICES, idx);
		iValue[idx] = PcscStructure.Util.setBitMask(iValue[idx], mask, setOrClear);
	}

	@Override
	public final void setFirstByteBitMask(byte mask, boolean setOrClear)
	{
		setByteBitMask(IDX_FIRST_BYTE, mask, setOrClear);
	}

	@Override
	public final void setSecondByteBitMask(byte mask, boolean setOrClear)
	{
		setByteBitMask(IDX_SECOND_BYTE, mask, setOrClear);
	}

}
