package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

/**
 * Constants as defined by ISO/IEC 7816-4 and ISO/IEC 9797-1
 */
public interface SMConstants
{

	/**
	 * tag byte of the secure messaging data object with a cryptographic checksum
	 */
	public static final byte TAG_BYTE_DO_CRYPTOGRPAHIC_CHECKSUM = (byte) 0x8E;
	/**
	 * tag byte of the secure messaging data object with expected length Ne
	 */
	public static final byte TAG_BYTE_DO_NE = (byte) 0x97;
	/**
	 * tag byte of the secure messaging data object with a cryptogram, e.g., in encoded format with padding
	 */
	public static final byte TAG_BYTE_DO_CRYPTOGRAM = (byte) 0x87;
	/**
	 * tag byte of the secure messaging data object with the processing status
	 */
	public static final byte TAG_BYTE_DO_PROCESSING_STATUS = (byte) 0x99;
	/**
	 * Value of the first padding byte, e.g., in encoded format of a cryptogram, see ISO/IEC 9797-1 processing methods
	 */
	public static final byte PAD_BYTE_LEADING_ISO = (byte) 0x80; // method 2 ISO/IEC 9797-1 processing method
	/**
	 * byte for padding
	 */
	public static final byte PAD_BYTE_DEFAULT = (byte) 0x00;

	/**
	 * no further indication of padding indicator byte is known (cryptogram format)
	 */
	public static final byte PADDING_INDICATOR_BYTE_NO_FURTHER_INDICATION = 0x00;
	/**
	 * padding indicator byte for ISO encoded padding, that is leading padding byte of value {@link #PAD_BYTE_LEADING_ISO}
	 */
	public static final byte PADDING_INDICATOR_BYTE_ISO = 0x01;
	/**
	 * padding indicator for use with cryptogram DO to indicate no padding is present
	 */
	public static final byte PADDING_INDICATOR_BYTE_NO_PADDING = 0x02;

}
