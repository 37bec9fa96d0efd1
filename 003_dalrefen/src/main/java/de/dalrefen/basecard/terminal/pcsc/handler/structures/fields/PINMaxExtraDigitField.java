package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * PIN minimum and maximum length definition.
 * <p/>
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class PINMaxExtraDigitField extends AbstractDoubleByteField {
    /**
     * PCSC structure field name.
     */
    public static final String DEFAULT_NAME = "PINMaxExtraDigit";
    /**
     * PCSC structure description.
     */
    public static final String DEFAULT_DESCRIPTION =
            "XXYY, where XX is minimum PIN size in digits, YY is maximum";
    /**
     * PCSC structure default position.
     */
    public static final int DEFAULT_POSITION = 6;
    /**
     * PCSC structure field default definition.
     */
    public static final PcscStructureDefinition DEFAULT_STRUCTURE =
            new PcscStructureDefinition(PINMaxExtraDigitField.class, DEFAULT_POSITION);

    /**
     * Minimum is stored at index 1 and maximum at index 0 of the two bytes.
     */
    private static final int IDX_MINIMUM = 1;

    private static final int IDX_MAXIMUM = 0;

    /**
     * Constructor.
     *
     * @param parent   parent PCSC structure.
     * @param position position within parent PCSC structure.
     * @throws java.lang.InstantiationException  abstract classes cannot instantiate
     * @throws java.lang.IllegalAccessException  Class or initializer is not accessible.
     * @throws java.lang.IllegalArgumentException parent is {@code null} or position is negative.
     */
    public PINMaxExtraDigitField(PcscStructure parent, int position) throws InstantiationException,
            IllegalAccessException {
        // The declared checked exceptions come from the superclass constructor.
        super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
    }

    /**
     * Set minimum PIN length.
     *
     * @param minimum minimum PIN length.
     * @param encoder PIN encoding algorithm identifier {@link de.dalrefen.basecard.common.pin.coding.PinEncoder}
     * @throws java.lang.IllegalArgumentException PCSC admitted minimum PIN length is at least {@code 4}
     */
    public void setMinimum(PinEncoder encoder, int minimum) throws IllegalArgumentException {

        // Negative values are rejected for every encoder, including one not listed below.
        if (minimum < 0) {

            throw new IllegalArgumentException("minimum of digits expected to be greater equals than " + 0);
        }

        // All four listed encoders require at least 4 digits. Any other encoder, including null,
        // gets only the non-negative check.
        if (encoder == PinEncoder.ENCODER_T50) {
            if (minimum < 4) {
                throw new IllegalArgumentException("minimum of digits expected to be greater equals than 4");
            }
        } else if (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK) {
            //TODO: Test is Format2PinBlock the same as T50PinBlock
            if (minimum < 4) {
                throw new IllegalArgumentException("minimum of digits expected to be greater equals than 4");
            }
        } else if (encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK) {
            if (minimum < 4) {
                throw new IllegalArgumentException("minimum of digits expected to be greater equals than 4");
            }
        } else if (encoder == PinEncoder.ENCODER_BCD) {
            if (minimum < 4) {
                throw new IllegalArgumentException("minimum of digits expected to be greater equals than 4");
            }
        }

        // The cast keeps the low 8 bits, so a minimum above 255 wraps; for example, 260 is stored
        // as 4.
        super.setByte(IDX_MINIMUM, (byte) minimum);
    }

    /**
     * Get minimum PIN length.
     *
     * @return minimum PIN length.
     */
    public int getMinimum() {

        // The mask reads the byte back unsigned, 0..255.
        return ((0xFF) & super.getByte(IDX_MINIMUM));
    }

    /**
     * Set maximum PIN length.
     *
     * @param maximum maximum PIN length.
     * @param encoder PIN encoding algorithm identifier {@link de.dalrefen.basecard.common.pin.coding.PinEncoder}
     * @throws java.lang.IllegalArgumentException PCSC admitted maximum PIN length is at most {@code 12} for block and BCD encodings
     */
    public void setMaximum(PinEncoder encoder, int maximum) {

        if (maximum < 0) {

            throw new IllegalArgumentException("maximum of digits expected to be greater equals than " + 0);
        }

        // T50 allows up to 255, the largest value that fits the byte. The block and BCD encoders
        // allow at most 12. Other encoders have no upper bound, so values above 255 wrap in the
        // cast.
        if (encoder == PinEncoder.ENCODER_T50) {
            if (maximum > 0xFF) {
                throw new IllegalArgumentException("maximum of digits expected to be less equals than 255");
            }
        } else if (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK) {
            //TODO: Test is Format2PinBlock the same as T50PinBlock
            if (maximum > 12) {
                throw new IllegalArgumentException("maximum of digits expected to be less equals than 12");
            }
        } else if (encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK) {
            if (maximum > 12) {
                throw new IllegalArgumentException("maximum of digits expected to be less equals than 12");
            }
        } else if (encoder == PinEncoder.ENCODER_BCD) {
            if (maximum > 12) {
                throw new IllegalArgumentException("maximum of digits expected to be less equals than 12");
            }
        }

        // Minimum and maximum are not checked against each other, so a maximum below the minimum
        // is stored as given.
        super.setByte(IDX_MAXIMUM, (byte) maximum);
    }

    /**
     * Get maximum PIN length.
     *
     * @return maximum PIN length.
     */
    public int getMaximum() {

        // The mask reads the byte back unsigned, 0..255.
        return ((0xFF) & super.getByte(IDX_MAXIMUM));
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
                "Minimum: " + this.getMinimum() + "\n" +
                "Maximimum: " + this.getMaximum() + "\n";
    }
}
