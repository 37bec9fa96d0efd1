package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

/**
 * Sets out the accessors for a two-byte value: by index 0 or 1, or through first and second byte
 * methods, for whole bytes and for bit masks.
 */
public interface DoubleByteField
{
	public static final int IDX_FIRST_BYTE = 0;

	public static final int IDX_SECOND_BYTE = 1;

	public void setFirstByteBitMask(byte mask, boolean setOrClear);

	public boolean isFirstByteBitMaskSet(byte mask);

	public void setSecondByteBitMask(byte mask, boolean setOrClear);

	public boolean isSecondByteBitMaskSet(byte mask);

	public void setByteBitMask(int idx,
			byte mask,
			boolean setOrClear);

	public boolean isByteBitMaskSet(int idx, byte mask);

	public void setFirstByte(byte value);

	public void setSecondByte(byte value);

	public byte getFirstByte();

	public byte getSecondByte();

	public void setByte(int idx, byte value);

	public byte getByte(int idx);

}
