package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.common.HexUtil;

/**
 * enumeration consisting of constants that denote the class byte encodings given by ISO/IEC 7816-4 
 */
public enum ClaEncodingEnum implements ClaEncodingConstants
{
	/**
	 * Each constant matches when (cla & mask) == value. Mask -32 is 0xE0 with value 0, so CLA 0x00
	 * to 0x1F is first interindustry. Mask -64 is 0xC0 with value 0x40, so CLA 0x40 to 0x7F is
	 * further interindustry.
	 */
	FIRST_INTERINDUSTRY("First Interindustry", (byte) 0, (byte) -32), 
	FURTHER_INTERINDUSTRY("Further Interindustry", (byte) 64, (byte) -64);

	/**
	 * name of encoding
	 */
	private String name = null;
	/**
	 * value of class byte to denote encoding, default is -1 
	 */
	private byte encodingValue = -1;
	/**
	 * mask for class byte to denote encoding, default is -1 
	 */
	private byte encodingMask = -1;
	
	ClaEncodingEnum(String name, byte encodingValue, byte encodingMask)
	{
		this.name = name;
		this.encodingValue = encodingValue;
		this.encodingMask = encodingMask;
	}
	
	/**
	 * Get name of class byte encoding
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get encoding value for this encoding
	 * 
	 * @return the encoding value
	 */
	public byte getEncodingValue()
	{
		return encodingValue;
	}
	
	/**
	 * Get mask for this encoding 
	 * 
	 * @return the mask
	 */
	public byte getEncodingMask()
	{
		return encodingMask;
	}

	/**
	 * Get encoding for class byte of a command apdu 
	 * 
	 * @param cla class byte of command apdu
	 * @return the encoding or null if no encoding is found
	 */
	public static ClaEncodingEnum getEncoding(byte cla)
	{
		// Operands widen to int with sign extension, so a CLA of 0x80 or above never equals a
		// non-negative value and yields null. Example: 0x60 & 0xC0 = 0x40 gives
		// FURTHER_INTERINDUSTRY.
		for (ClaEncodingEnum encoding : values())
			if ((cla & encoding.getEncodingMask()) == encoding.getEncodingValue())
				return encoding;
		return null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return super.toString() + "(Name: " + name + ", mask for encoding: " + HexUtil.hexify(encodingMask) + ", encoding value: " + HexUtil.hexify(encodingValue) + ")"; 
	}

}
