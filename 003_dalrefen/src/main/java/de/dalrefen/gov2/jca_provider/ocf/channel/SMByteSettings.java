package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * The tag and padding bytes of a secure messaging variant; it also bounds the SMSettings generics.
 */
public interface SMByteSettings {

	byte getTagByteDOCryptoGraphicChecksum();

	byte getTagByteDONe();

	byte getTagByteDOCryptogram();

	byte getTagByteDOProcessingStatus();

	byte getPadByteLeading();

	byte getPadByte();

	byte getPaddingIndicatorByte();
}
