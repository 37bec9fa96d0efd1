/*
 * Checks that a structure handler chosen by reader name builds a PC/SC part 10
 * PIN_VERIFY_STRUCTURE from PIN verify parameters, and that the PIN encoders produce the expected
 * bytes. Only the first five bytes and the trailing APDU of the structure are compared.
 */
package de.dalrefen.basecard.terminal.pcsc.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.handler.impl.Pcsc20PinStructureHandlerFactory;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.system.LanguageEnum;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * PC/SC part 10 PIN_VERIFY_STRUCTURE built by the structure handlers, and the PIN encodings.
 */
class PinStructureTest {

	@Test
	void verifyStructureForFormat2PinBlock() {
		Pcsc20PinStructureHandler handler = Pcsc20PinStructureHandlerFactory.getHandler("Generic Reader 00 00");
		PinVerifyParameters params = new PinVerifyParameters((byte) 0x81, PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK, 8, (byte) 0xFF, true, 6, 8, 30, 5,
				LanguageEnum.GERMAN, false);
		byte[] encoded = handler.buildPinOperationStructure(params).getEncoded();

		// timeouts 30 s / 5 s, bytes, PIN at byte 1, BCD; 4 bit length + 7 byte block; length at bit 4
		assertArrayEquals(HexUtil.parse("1E 05 89 47 04"), Arrays.copyOf(encoded, 5));
		// ulDataLength 13, VERIFY with an empty format 2 PIN block
		byte[] apdu = HexUtil.parse("0D 00 00 00 00 20 00 81 08 20 FF FF FF FF FF FF FF");
		// ulDataLength is four little-endian bytes: a 5-byte VERIFY header plus the 8-byte PIN
		// block gives 13 (0x0D). The APDU is matched against the end of the structure, counted
		// back from encoded.length.
		assertArrayEquals(apdu, Arrays.copyOfRange(encoded, encoded.length - apdu.length, encoded.length));

		// Only the pad byte differs from params: 0x00 instead of the F filler of a format 2 block.
		PinVerifyParameters wrongPad = new PinVerifyParameters((byte) 0x81, PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK, 8, (byte) 0x00, true, 6, 8, 30,
				5, LanguageEnum.GERMAN, false);
		assertThrows(IllegalArgumentException.class, () -> handler.buildPinOperationStructure(wrongPad));
	}

	@Test
	void pinEncodings() {
		// Control nibble 2, length nibble 4, the digits in BCD, then F up to 8 bytes.
		assertArrayEquals(HexUtil.parse("24 12 34 FF FF FF FF FF"), PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK.encode("1234".toCharArray()));
		// The odd fifth digit takes the high nibble of 5F, and 0xFF fills the rest up to 4 bytes.
		assertArrayEquals(HexUtil.parse("12 34 5F FF"), PinEncoder.ENCODER_BCD.encode("12345".toCharArray(), 4, (byte) 0xFF));
		assertArrayEquals(HexUtil.parse("31 32 33 34 00 00"), PinEncoder.ENCODER_T50.encode("1234".toCharArray(), 6, (byte) 0x00));
		assertThrows(IllegalArgumentException.class, () -> PinEncoder.ENCODER_T50.encode("12a4".toCharArray()));
	}
}
