package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings;

/**
 * byte settings as constants
 */
public class SMByteSettingsImpl implements SMByteSettings, SMConstants
{

	/**
	 * value byte for TAG_BYTE_DO_CRYPTOGRPAHIC_CHECKSUM, tag byte for data object with cryptographic checksume
	 */
	private byte tagByteDOCryptographicChecksum = -1;
	/**
	 * value byte for TAG_BYTE_DO_NE, tag byte for data object with expected length Ne in secure messaging
	 * for response APDU
	 */
	private byte tagByteDONe = -1;
	/**
	 * value byte for TAG_BYTE_DO_CRYPTOGRAM, tag byte for data object with cryptogram
	 */
	private byte tagByteDOCryptogram = -1;
	/**
	 * value byte for processing status
	 */
	private byte tagByteDOProcessingStatus = -1;
	/**
	 * value byte for indication of the leading padding byte with further indication, see ISO/IEC 9797-1 processing methods, e.g.,
	 * for method 2 see {@link #PAD_BYTE_LEADING_ISO}
	 */
	private byte padByteLeading = -1;
	/**
	 * byte for padding
	 */
	private byte padByte = -1;
	/**
	 * value byte for padding indicator
	 */
	private byte paddingIndicatorByte = -1;

	/**
	 * default constructor, use default settings according to ISO/IEC 7816-4, see {@link #SMByteSettingsImpl(byte, byte, byte, byte, byte, byte, byte)}
	 *
	 * @see #SMByteSettingsImpl(byte, byte, byte, byte, byte, byte, byte)
	 */
	private SMByteSettingsImpl() // use singleton
	{
		// The negative literals are the two's complement of the hex in the comments, e.g. -114 is
		// 0x8E and -128 is 0x80. They repeat the SMConstants values as literals, so changing one
		// does not change the other.
		this(/*tagByteDOCryptographicChecksum*/ (byte) -114 /*'8E'*/,
				/*tagByteDONe*/ (byte) -105 /*'97'*/,
				/*tagByteDOCryptogram*/ (byte) -121 /*'87'*/,
				/*tagByteDOProcessingStatus*/ (byte) -103 /*'99'*/,
				/*padByteLeading*/ (byte) -128 /*'80', method 2 ISO/IEC 9797-1 processing method*/,
				/* padByte */ (byte) 00 /*'00'*/,
				/*paddingIndicatorByte*/ PADDING_INDICATOR_BYTE_ISO /*'01'*/);
	}

	/**
	 * default constructor
	 *
	 * @param tagByteDOCryptographicChecksum  tag byte for DO with cryptographic checksum
	 * @param tagByteDONe tag byte for DO with expected length Ne in SM for response APDU
	 * @param tagByteDOCryptogram tag byte for DO with cryptogram
	 * @param tagByteDOProcessingStatus tag byte for processing status
	 * @param padByteLeading indication of the leading padding byte with further indication, see ISO/IEC 9797-1 processing methods
	 * @param padByte byte for padding
	 * @param paddingIndicatorByte  value byte for padding indicator
	 */
	public SMByteSettingsImpl(byte tagByteDOCryptographicChecksum, byte tagByteDONe, byte tagByteDOCryptogram, byte tagByteDOProcessingStatus, byte padByteLeading, byte padByte, byte paddingIndicatorByte)
	{
		// No byte is checked. Both constructors end here and assign all seven fields, so the -1
		// field defaults are never observable.
		this.tagByteDOCryptographicChecksum = tagByteDOCryptographicChecksum;
		this.tagByteDONe = tagByteDONe;
		this.tagByteDOCryptogram = tagByteDOCryptogram;
		this.tagByteDOProcessingStatus = tagByteDOProcessingStatus;
		this.padByteLeading = padByteLeading;
		this.padByte = padByte;
		this.paddingIndicatorByte = paddingIndicatorByte;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getTagByteDOCryptoGraphicChecksum()
	 */
	@Override
	public byte getTagByteDOCryptoGraphicChecksum()
	{
		// There are only getters and no setters, so DEFAULT_BYTE_SETTINGS, shared by every caller,
		// cannot be changed through this class.
		return tagByteDOCryptographicChecksum;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getTagByteDONe()
	 */
	@Override
	public byte getTagByteDONe()
	{
		return tagByteDONe;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getTagByteDOCryptogram()
	 */
	@Override
	public byte getTagByteDOCryptogram()
	{
		return tagByteDOCryptogram;
	}


	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getTagByteDOProcessingStatus()
	 */
	@Override
	public byte getTagByteDOProcessingStatus()
	{
		return tagByteDOProcessingStatus;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getPadByteLeading()
	 */
	@Override
	public byte getPadByteLeading()
	{
		return padByteLeading;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getPadByte()
	 */
	@Override
	public byte getPadByte()
	{
		return padByte;
	}

	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings#getPaddingIndicatorByte()
	 */
	@Override
	public byte getPaddingIndicatorByte()
	{
		return paddingIndicatorByte;
	}

	/**
	 * default secure messaging byte settings, see default constructor
	 *
	 * @see #SMByteSettingsImpl()
	 */
	public static final SMByteSettingsImpl DEFAULT_BYTE_SETTINGS = new SMByteSettingsImpl();

}
