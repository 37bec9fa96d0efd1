/*
 * Defines three constants for each reader TLV property, named by a fixed pattern: the bare
 * property name holds the tag byte, LENGTH_ plus the name holds the value length and DESCRIPTION_
 * plus the name holds a text. TLVProperty finds them by reflection using these names, so each of
 * its enum constants needs all three entries here, typed exactly as byte, int and String.
 */
package de.dalrefen.basecard.terminal.pcsc;

/**
 * Tags, lengths and descriptions of the reader TLV properties.
 */
public interface TLVConstants {

    public static final String PREFIX_TAG = "";
    /**
     * TLVProperty builds the names of the constants it reads from these prefixes. Renaming a
     * prefix without renaming its constants makes TLVProperty throw during initialisation.
     */
    public static final String PREFIX_LENGTH = "LENGTH_";
    public static final String PREFIX_DESCRIPTION = "DESCRIPTION_";

    /**
     * Marks a value whose length has no fixed limit; used by FIRMWARE_ID.
     */
    public static final int LENGTH_UNLIMITED = -1;

    public static final byte RFU = 0x00;

    public static final int LENGTH_RFU = 0;
    public static final String DESCRIPTION_RFU = "Reserved for future use";

    /**
     * Tag constants must stay of type byte. TLVProperty casts the reflected value to Byte, so an
     * int constant would make the cast fail and stop the enum from initialising.
     */
    public static final byte DISPLAY_LAYOUT = 0x01;

    public static final int LENGTH_DISPLAY_LAYOUT = 2;
    public static final String DESCRIPTION_DISPLAY_LAYOUT = "indicates presence of display";

    public static final byte ENTRY_VALIDATION_CONDITION = 0x02;

    public static final int LENGTH_ENTRY_VALIDATION_CONDITION = 1;
    /**
     * The three flags can be combined, e.g. 0x01 | 0x04 = 0x05 for "max size reached or timeout
     * occurred".
     */
    public static final String DESCRIPTION_ENTRY_VALIDATION_CONDITION = "OR combined value of 'max size reached' (0x01), 'validation key pressed' (0x02) and 'timeout occured' (0x04)";

    public static final byte SECOND_TIMEOUT = 0x03;

    public static final int LENGTH_SECOND_TIMEOUT = 1;
    public static final String DESCRIPTION_SECOND_TIMEOUT = "reader distinguish between timeout1 and timeout2 (defined in CCID specification)";

    public static final byte DISPLAY_MAX_CHARACTERS_PER_LINE = 0x04;

    public static final int LENGTH_DISPLAY_MAX_CHARACTERS_PER_LINE = 2;
    public static final String DESCRIPTION_DISPLAY_MAX_CHARACTERS_PER_LINE = "maximum number of characters on a single line";

    public static final byte DISPLAY_MAX_LINES = 0x05;

    public static final int LENGTH_DISPLAY_MAX_LINES = 2;
    public static final String DESCRIPTION_DISPLAY_MAX_LINES = "maximum number of lines that can be used";

    public static final byte PINPAD_MIN_PIN_SIZE = 0x06;

    public static final int LENGTH_PINPAD_MIN_PIN_SIZE = 1;
    public static final String DESCRIPTION_PINPAD_MIN_PIN_SIZE = "minimum PIN size accepted by reader";

    public static final byte PINPAD_MAX_PIN_SIZE = 0x07;

    public static final int LENGTH_PINPAD_MAX_PIN_SIZE = 1;
    public static final String DESCRIPTION_PINPAD_MAX_PIN_SIZE = "maximum PIN size accepted by reader";

    public static final byte FIRMWARE_ID = 0x08;

    public static final int LENGTH_FIRMWARE_ID = LENGTH_UNLIMITED;
    public static final String DESCRIPTION_FIRMWARE_ID = "String using UTF-8 format indicating the reader firmware";

    public static final byte PPDU_SUPPORT = 0x09;

    public static final int LENGTH_PPDU_SUPPORT = 1;
    /**
     * The two bits combine, so 0x03 means both ways are supported.
     */
    public static final String DESCRIPTION_PPDU_SUPPORT = "indicates way of PPDU support - bit 0 set for SCardControl, bit 1 set for SCardTransmit";

    public String toString();

}
