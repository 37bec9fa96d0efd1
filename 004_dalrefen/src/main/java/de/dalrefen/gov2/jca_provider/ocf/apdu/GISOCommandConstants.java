package de.dalrefen.gov2.jca_provider.ocf.apdu;

import de.dalrefen.common.constants.Constants;

/**
 * Holder of constants only; the private constructor means it can be neither instantiated nor
 * subclassed outside this file.
 */
public abstract class GISOCommandConstants {

    private GISOCommandConstants() {
    }

    public static final int BIT_INDEX_CHAIN_COMMAND = 0x04;
    /**
     * Length of CLA/INS/P1/P2
     */
    public static final int COUNT_HEADER = 4;
    /**
     * no length information
     */
    public static final Integer NO_LC = null;
    /**
     * no length information
     */
    public static final Integer NO_LE = null;
    /**
     * maximum value for short length command
     */
    public static final int SHORT_MAX_LC = 0xff;
    /**
     * maximum value for short length answer
     */
    public static final int SHORT_MAX_LE = SHORT_MAX_LC + 1;

    /**
     * maximum value for extended length command
     */
    public static final int EXTENDED_MAX_LC = 0xffff;
    /**
     * maximum value for extended length answer
     */
    public static final int EXTENDED_MAX_LE = EXTENDED_MAX_LC + 1;

    /**
     * Minimum value for LC
     */
    public static final int MIN_LC = 0x01;
    /**
     * Minimum value for LE
     */
    public static final int MIN_LE = 0x00;
    /**
     * no data available
     */
    protected static final byte[] NO_DATA = null;
    /**
     * index of CLA
     */
    public static final int INDEX_CLA = 0x00;
    /**
     * index of INS
     */
    public static final int INDEX_INS = 0x01;
    /**
     * index of P1
     */
    public static final int INDEX_P1 = 0x02;
    /**
     * index of P2
     */
    public static final int INDEX_P2 = 0x03;
    /**
     * index of LC/LE
     */
    public static final int INDEX_LC_LE = 0x04;
    /**
     * Count of LC/LE bytes for short length (without data)
     */
    public static final int COUNT_SHORT = 1;
    /**
     * Count of LC/LE bytes for extended length (without data)
     */
    public static final int COUNT_EXTENDED = 3;
    /**
     * Count of LE bytes for extended length in case 4
     */
    public static final int COUNT_EXTENDED_LE_CASE4 = 2;
    /**
     * Fill byte of the extended length encoding
     */
    public static final byte EXTENDED_FILL_BYTE = 0x00;
    /**
     * APDU case 1 without nc, nr
     */
    public static final int CASE_1 = 1;
    /**
     * APDU case 2
     */
    public static final int CASE_2 = 2;
    /**
     * APDU case 3
     */
    public static final int CASE_3 = 3;
    /**
     * APDU case 4
     */
    public static final int CASE_4 = 4;

    /**
     * Enum for the command APDU cases
     */
    public enum CommandCaseEnum {

        /**
         * Resulting lengths as header + LC bytes + LE bytes, plus data: CASE1 4..4, CASE2_SHORT
         * 5..5, CASE3_SHORT 6..260, CASE4_SHORT 7..261, CASE2_EXTENDED 7..7, CASE3_EXTENDED
         * 8..65542, CASE4_EXTENDED 10..65544.
         */
        CASE1("Case 1, Short Length/Extended Length", CASE_1, NO_LC, GISOCommandConstants.NO_LE, null, false),
        CASE2_SHORT("Case 2, Short Length", CASE_2, NO_LC, GISOCommandConstants.COUNT_SHORT, null, false),
        CASE3_SHORT("Case 3, Short Length", CASE_3, GISOCommandConstants.COUNT_SHORT, NO_LE, null, false),
        CASE4_SHORT("Case 4, Short Length", CASE_4, GISOCommandConstants.COUNT_SHORT, GISOCommandConstants.COUNT_SHORT, null, false),
        CASE2_EXTENDED("Case 2, Extended Length", CASE_2, NO_LC, GISOCommandConstants.COUNT_EXTENDED, GISOCommandConstants.EXTENDED_FILL_BYTE, true),
        CASE3_EXTENDED("Case 3, Extended Length", CASE_3, GISOCommandConstants.COUNT_EXTENDED, NO_LE, GISOCommandConstants.EXTENDED_FILL_BYTE, true),
        CASE4_EXTENDED("Case 4, Extended Length", CASE_4, GISOCommandConstants.COUNT_EXTENDED, GISOCommandConstants.COUNT_EXTENDED_LE_CASE4, GISOCommandConstants.EXTENDED_FILL_BYTE, true);
        private String name = null;
        private int isoCase = -1;
        private Integer byteCountLC = null;
        private Integer byteCountLE = null;
        private Byte fillByte = null;
        private boolean extendedLength = false;
        private Integer lcMaximum = NO_LC;
        private Integer leMaximum = NO_LE;
        private int minimumLength = -1;
        private Integer maximumLength = -1;

        private CommandCaseEnum(String name, int isoCase, Integer byteCountLC, Integer byteCountLE, Byte fillByte, boolean extendedLength) {
            this.name = name;
            this.isoCase = isoCase;
            this.byteCountLC = byteCountLC;
            this.byteCountLE = byteCountLE;
            this.fillByte = fillByte;
            // NO_LC is null, so this is a null check: a case carries command data exactly when it
            // has LC bytes.
            final boolean dataPresent = byteCountLC != NO_LC;
            this.extendedLength = extendedLength;
            // Defaults come from the length encoding: short allows LC up to 255 and LE up to 256,
            // extended allows LC up to 65535 and LE up to 65536.
            this.leMaximum = !this.extendedLength ? SHORT_MAX_LE : EXTENDED_MAX_LE;
            this.lcMaximum = !this.extendedLength ? SHORT_MAX_LC : EXTENDED_MAX_LC;
            // Clear the maximum of every length field the case lacks, so getMaximumLC/getMaximumLE
            // return null there; case 4 keeps both.
            switch (isoCase) {
                case 1:
                    lcMaximum = NO_LC;
                    leMaximum = NO_LE;
                    break;
                case 2:
                    lcMaximum = NO_LC;
                    break;
                case 3:
                    leMaximum = NO_LE;
                    break;
                default:
                    // nothing special
                    break;
            }
            // Fixed part first: header plus whatever LC and LE bytes the case has, e.g. 4 + 3 + 2
            // = 9 for CASE4_EXTENDED.
            minimumLength = COUNT_HEADER;
            minimumLength += this.byteCountLC != null ? this.byteCountLC : 0;
            minimumLength += this.byteCountLE != null ? this.byteCountLE : 0;
            maximumLength = minimumLength;
            if (dataPresent) {
                // At least one data byte, matching MIN_LC; the maximum adds the largest LC
                // instead, e.g. 6 + 255 = 261 for CASE4_SHORT.
                minimumLength++;
                if (this.extendedLength) {
                    maximumLength += EXTENDED_MAX_LC;
                } else {
                    maximumLength += SHORT_MAX_LC;
                }
            }
        }

        /**
         * Create the byte array for length command information.
         *
         * @param lc command data length information, null, more or less value
         * is prohibited.
         * @return byte array for length command information or empty array
         * @throws IllegalArgumentException depending of command case and
         * null/not-null of lc
         */
        public byte[] createLCBytes(Integer lc) throws IllegalArgumentException {
            // The checks run in this order, so a null lc is settled before the range test unboxes
            // it.
            if (this.byteCountLC == NO_LC && lc == NO_LC) {
                return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
            }
            if (this.byteCountLC == NO_LC && lc != NO_LC) {
                throw new IllegalArgumentException("case without LC, value not permitted");
            }
            if (this.byteCountLC != NO_LC && lc == NO_LC) {
                throw new IllegalArgumentException("case with LC, value not permitted as null");
            }
            // The accepted range is MIN_LC..lcMaximum, i.e. 1..255 for short and 1..65535 for
            // extended cases.
            if (lc != NO_LC && (lc < MIN_LC || lc > this.lcMaximum)) {
                throw new IllegalArgumentException("LC only greater equals 0 and less equals " + this.lcMaximum + " permitted");
            }
            return GISOCommandAPDUUtil.createLCBytes(isExtended(), lc);
        }

        /**
         * Create the byte array for length expected information.
         *
         * @param le expected answer length information, null, more or less value
         * is prohibited.
         * @return byte array for length expected information or empty array
         * @throws IllegalArgumentException depending of command case and
         * null/not-null of le
         */
        public byte[] createLEBytes(Integer le) {
            // Same pattern as createLCBytes; null le is handled before unboxing.
            if (this.byteCountLE == NO_LE && le == NO_LE) {
                return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
            }
            if (this.byteCountLE == NO_LE && le != NO_LE) {
                throw new IllegalArgumentException("case without LE, value not permitted");
            }
            if (this.byteCountLE != NO_LE && le == NO_LE) {
                throw new IllegalArgumentException("case with LE, value not permitted as null");
            }
            // The accepted range is 0..256 for short and 0..65536 for extended cases.
            if (le != NO_LE && (le < MIN_LE || le > this.leMaximum)) {
                throw new IllegalArgumentException("LE only greater equals 0 and less equals " + this.leMaximum + " permitted");
            }
            return GISOCommandAPDUUtil.createLEBytes(isExtended(), le, this);
        }

        public String getName() {
            return name;
        }

        public int getISOCase() {
            return isoCase;
        }

        public Integer getByteCountLC() {
            return byteCountLC;
        }

        public Integer getByteCountLE() {
            return byteCountLE;
        }

        public Byte getFillByte() {
            return fillByte;
        }

        public boolean isExtended() {
            return extendedLength;
        }

        public boolean isShort() {
            return !extendedLength;
        }

        public boolean isCommandDataPresent() {
            return byteCountLC != NO_LC;
        }

        public boolean isLEPresent() {
            return byteCountLE != NO_LE;
        }

        /**
         * Null for cases 1 and 2, which carry no command data.
         */
        public Integer getMaximumLC() {
            return lcMaximum;
        }

        /**
         * Null for cases 1 and 3, which expect no answer length.
         */
        public Integer getMaximumLE() {
            return leMaximum;
        }

        public int getMinimumLength() {
            return minimumLength;
        }

        public int getMaximumLength() {
            return maximumLength;
        }
    }
}
