package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Length format PCSC structure.
 * <p/>
 * Contains system units and position of PIN length.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class PINLengthFormatField extends AbstractSingleByteField {

    /**
     * PCSC structure field name.
     */
    public static final String DEFAULT_NAME = "PINLengthFormat";
    /**
     * PCSC structure description.
     */
    public static final String DEFAULT_DESCRIPTION =
            "bits 7-5: RFU, bit 4: set if system units are bytes, clear if system units are bits, " +
                    "bits 3-0: indicate PIN length position in system units, maximum is 15";
    /**
     * PCSC structure field default position.
     */
    public static final int DEFAULT_PIN_LENGTH_FORMAT_POSITION = 5;
    /**
     * PCSC structure field default definition.
     */
    public static final PcscStructureDefinition DEFAULT_STRUCTURE =
            new PcscStructureDefinition(PINLengthFormatField.class, DEFAULT_PIN_LENGTH_FORMAT_POSITION);
    /**
     * Bit length inside byte field for system unit setting.
     */
    public static final byte BIT_MASK_SYSTEM_UNITS = 0x10;
    /**
     * Bit length inside byte field for setting of PIN length position.
     */
    public static final byte BIT_MASK_PIN_LENGTH_POSITION = 0x0f;
    /**
     * PCSC constant defining maximum PIN length position.
     */
    public final static int PIN_LENGTH_POSITION_MAXIMUM = 0x0f;
    /**
     * System units are bits.
     */
    private static final boolean ENABLED_SYSTEM_UNITS_BITS = false;
    /**
     * System units are bytes.
     */
    private final static boolean ENABLED_SYSTEM_UNITS_BYTES = true;

    /**
     * Constructor.
     *
     * @param parent   parent PCSC structure.
     * @param position position within parent PCSC structure.
     * @throws java.lang.IllegalArgumentException parent is {@code null} or position is negative.
     */
    public PINLengthFormatField(PcscStructure parent, int position) throws IllegalArgumentException {
        super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
    }

    /**
     * Set system units.
     *
     * @param systemUnits system unit: {@code 1} for bytes, {@code 0} for bits.
     * @throws java.lang.IllegalArgumentException systemUnits parameter is not one of the admitted system unit values
     */
    public void setSystemUnits(int systemUnits) throws IllegalArgumentException {

        // Values outside SYSTEM_UNIT_VALUES are rejected before the switch.
        PcscStructure.Util.checkArgument(SYSTEM_UNIT_VALUES, systemUnits);

        switch (systemUnits) {

            // bytes
            case 1:
                // Calls super.setBitMask because this class's own override always throws. Bytes
                // are encoded as bit 4 set.
                super.setBitMask(BIT_MASK_SYSTEM_UNITS, ENABLED_SYSTEM_UNITS_BYTES);
                break;
            // bits
            case 0:
                // Bits are encoded by passing false for bit 4.
                super.setBitMask(BIT_MASK_SYSTEM_UNITS, ENABLED_SYSTEM_UNITS_BITS);
                break;
            // Only reached if SYSTEM_UNIT_VALUES admits other values; the byte is then left
            // unchanged.
            default:
                break;
        }
    }

    /**
     * Get system units
     *
     * @return system units: {@code 1} for bytes, {@code 0} for bits
     */
    public int getSystemUnits() {
        // Bit 4 set maps to 1 (bytes) and clear maps to 0 (bits); the -1 start value is always
        // overwritten.
        boolean enabled = this.isBitMaskSet(BIT_MASK_SYSTEM_UNITS);
        int result = -1;

        // is system unit bytes used?
        if (ENABLED_SYSTEM_UNITS_BYTES == enabled) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Set position of PIN length inside APDU.
     *
     * @param position position of PIN length inside APDU.
     * @throws java.lang.IllegalArgumentException set expected greater equals than {@code 0}
     * @throws java.lang.IllegalArgumentException set value outside of maximum admitted size
     */
    public void setPinLengthPosition(int position) throws IllegalArgumentException {

        // The range 0..15 fits the low nibble. Earlier bits are cleared, so 5 and then 2 reads
        // back as 2.
        if (position < 0) {

            throw new IllegalArgumentException("position of PIN expected greater equals than " + 0);
        } else if (position > PIN_LENGTH_POSITION_MAXIMUM) {

            throw new IllegalArgumentException("position of PIN expected less equals than " + PIN_LENGTH_POSITION_MAXIMUM +
                    ", but " + position);
        }

        iValue &= ~BIT_MASK_PIN_LENGTH_POSITION;
        iValue |= position;
    }

    /**
     * Get position of PIN inside APDU.
     *
     * @return position of PIN inside APDU.
     */
    public int getPinLengthPosition() {
        // Masks off bit 4 and the reserved bits 7-5.
        int value = iValue & BIT_MASK_PIN_LENGTH_POSITION;

        return value;
    }

    /**
     * Always throws, so the packed bits change only through the typed setters.
     */
    @Override
    public final void setByte(byte value) {

        throw new IllegalArgumentException("use setSystemUnits()/setPinLengthPosition() instead of setValue()");

    }

    /**
     * Always throws; setSystemUnits reaches the bit mask through super instead.
     */
    @Override
    public void setBitMask(byte bitMask, boolean set) {

        throw new IllegalArgumentException("use setSystemUnits()/setPinLengthPosition() instead of setBitMask()");

    }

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
                "bits: " + Util.toBitString(this.iValue) + "\n" +
                "system units: " + ((this.getSystemUnits() == 1) ? "bytes" : "bits") + "\n" +
                "position of PIN length: " + this.getPinLengthPosition() + "\n";
    }
}
