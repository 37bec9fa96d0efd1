package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * PIN block bit size definition.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class PINBlockStringField extends AbstractSingleByteField {

	/**
	 * PCSC structure field name.
	 */
	public static final String DEFAULT_NAME = "PINBlockString";
	/**
	 * PCSC structure description.
	 */
	public static final String DEFAULT_DESCRIPTION =
			"bits 7-4 bits size of PIN length in APDU, bits 3-0 PIN block size after justification and formatting";
	/**
	 * PCSC structure field default position.
	 */
	public static final int DEFAULT_POSITION = 4;
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(PINBlockStringField.class, DEFAULT_POSITION);

	/**
	 * PCSC constant defining PIN block size maximum.
	 */
	public final static int PIN_BLOCK_SIZE_MAXIMUM = 0xf;

	/**
	 * PIN block byte size bit masking.
	 */
	public final static byte BIT_MASK_PIN_BLOCK_SIZE = 0x0f;

	/**
	 * Number of bits to shift for bit-wise PIN block length mask.
	 */
	private final static int SHIFT_PIN_LENGTH_BIT_SIZE = 4;

	/**
	 * PIN length bit size bit masking.
	 * <p/>
	 * Note: contains also bit shifting.
	 */
	public final static byte BIT_MASK_PIN_LENGTH_BIT_SIZE = (byte) (0x0f << SHIFT_PIN_LENGTH_BIT_SIZE);

	/**
	 * PCSC constant defining PIN length bit size maximum.
	 */
	public final static int PIN_LENGTH_BIT_SIZE_MAXIMUM = 0x0f;


	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 *
	 * @throws java.lang.IllegalArgumentException parent is {@code null} or position is negative.
	 */
	public PINBlockStringField(PcscStructure parent, int position) throws IllegalArgumentException {
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	/**
	 * Set bit size of PIN length inside of APDU command, sent from this API.
	 * <p/>
	 * Note: Only values between {@code 0} and {@code 15} are admitted.
	 * <p/>
	 * Note: The new value is combined bitwise with the current value.
	 *
	 * @param size bit size of PIN length inside of APDU command, sent from this API.
	 *
	 * @throws java.lang.IllegalArgumentException set expected greater equals than {@code 0}
	 * @throws java.lang.IllegalArgumentException set value outside of maximum admitted size
	 */
	public void setBitSizeOfPINLength(int size) throws IllegalArgumentException {
		// The range 0..15 keeps the shifted value inside the upper nibble. Earlier bits are
		// cleared, so setting 8 and then 4 reads back as 4.
		if (size < 0) {

			throw new IllegalArgumentException("bit size of PIN Length expected greater equals than " + 0);
		} else if (size > PIN_LENGTH_BIT_SIZE_MAXIMUM) {

			throw new IllegalArgumentException("bit size of PIN length expected less equals than " + PIN_LENGTH_BIT_SIZE_MAXIMUM +
					", but " + size);
		}

		// use of 4 MSB, assure that 4 LSB are 0
		iValue &= ~BIT_MASK_PIN_LENGTH_BIT_SIZE;
		iValue |= size << SHIFT_PIN_LENGTH_BIT_SIZE;
	}

	/**
	 * Get bit size of PIN length inside of APDU command, sent from this API.
	 *
	 * @return bit size of PIN length inside of APDU command, sent from this API.
	 */
	public int getBitSizeOfPINLength() {

		// Clearing the low nibble and shifting by 4 yields the upper nibble. For example, 0x47
		// reads back as 4.
		int value = iValue & ~0xf;
		// shift four places to 4 LSB
		value = value >> SHIFT_PIN_LENGTH_BIT_SIZE;

		return value;
	}

	/**
	 * Set size of PIN block inside APDU, after modification by reader.
	 *
	 * @param size size of PIN block inside APDU, after modification by reader.
	 *
	 * @throws java.lang.IllegalArgumentException set expected greater equals than {@code 0}
	 * @throws java.lang.IllegalArgumentException set value outside of maximum admitted size
	 */
	public void setByteSizeOfPINBlock(int size) {

		// Same rule for the low nibble: 0..15, earlier bits cleared. Setting 4 and then 3 reads
		// back as 3.
		if (size < 0) {

			throw new IllegalArgumentException("byte size of PIN block expected greater equals than " + 0);
		} else if (size > PIN_BLOCK_SIZE_MAXIMUM) {

			throw new IllegalArgumentException("byte size of PIN block expected less equals than " + PIN_BLOCK_SIZE_MAXIMUM +
					", but " + size);
		}

		// use of 4 LSB
		iValue &= ~BIT_MASK_PIN_BLOCK_SIZE;
		iValue |= size;
	}

	/**
	 * Get size of PIN block inside APDU, after modification by reader.
	 *
	 * @return size of PIN block inside APDU, after modification by reader.
	 */
	public int getByteSizeOfPINBlock() {
		// Only the low nibble is kept. For example, 0x47 gives 7.
		int value = iValue & BIT_MASK_PIN_BLOCK_SIZE;

		return value;
	}

	/**
	 * Direct byte writes always throw, so both nibbles go through the range-checked setters.
	 */
	@Override
	public final void setByte(byte value) {

		throw new IllegalArgumentException("use setBitSizeOfPINLength()/setByteSizeOfPINBlock() instead of setValue()");
	}

	/**
	 * Always throws, for the same reason as setByte.
	 */
	@Override
	public void setBitMask(byte bitMask, boolean set) {

		throw new IllegalArgumentException("use setBitSizeOfPINLength()/setByteSizeOfPINBlock() instead of setBitMask()");
	}

	/**
	 * The nibble ranges are checked in the setters, so this always reports valid.
	 */
	@Override
	public boolean intValid() {
		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList() {
		return EMPTY_STRING_LIST;
	}

	@Override
	public String toString() {

		return super.toString() +
				"bit size of PIN length: " + this.getBitSizeOfPINLength() + "\n" +
				"byte size of PIN block: " + this.getByteSizeOfPINBlock() + "\n";
	}
}
