/*
 * Holds the layout constants for ISO command APDUs: header byte indices, LC and LE field sizes,
 * and the allowed LC and LE ranges. It also defines an enum of the seven short and extended
 * command cases. Each enum constant works out, once, its field sizes, its LC and LE maxima and its
 * minimum and maximum total command length. createLCBytes and createLEBytes check a requested
 * length against the case and then pass the encoding to GISOCommandAPDUUtil.
 */
package de.dalrefen.gov2.jca_provider.ocf.apdu;

import de.dalrefen.common.constants.Constants;

public abstract class GISOCommandConstants {

	/**
	 * Both are null Integers. The enum compares against them with == and !=, so "absent" means a
	 * null reference and not a numeric value.
	 */
	public static final Integer NO_LC = null;
	public static final Integer NO_LE = null;

	protected static final byte[] NO_DATA = null;

	public static final int INDEX_CLA = 0;
	public static final int INDEX_INS = 1;
	public static final int INDEX_P1 = 2;
	public static final int INDEX_P2 = 3;
	public static final int INDEX_LC_LE = 4;

	public static final int BIT_INDEX_CHAIN_COMMAND = 4;

	/**
	 * The four header bytes sit at INDEX_CLA to INDEX_P2. The first length byte, LC or LE, follows
	 * at INDEX_LC_LE.
	 */
	public static final int COUNT_HEADER = 4;

	public static final int COUNT_SHORT = 1;
	public static final int COUNT_EXTENDED = 3;
	/**
	 * In extended case 4 the LE field counts two bytes, because the single leading fill byte is
	 * already counted in the three-byte LC field.
	 */
	public static final int COUNT_EXTENDED_LE_CASE4 = 2;

	public static final int MIN_LC = 1;
	public static final int MIN_LE = 0;

	public static final int SHORT_MAX_LC = 255;
	/**
	 * LE allows one more than LC. For example, a short LE may be 256 while a short LC stops at
	 * 255.
	 */
	public static final int SHORT_MAX_LE = 256;

	public static final int EXTENDED_MAX_LC = 65535;
	public static final int EXTENDED_MAX_LE = 65536;

	public static final int CASE_1 = 1;
	public static final int CASE_2 = 2;
	public static final int CASE_3 = 3;
	public static final int CASE_4 = 4;

	public static final byte EXTENDED_FILL_BYTE = (byte) 0x00;

	/**
	 * With the class abstract and its constructor private, it cannot be instantiated; it only
	 * holds constants and the nested enum.
	 */
	private GISOCommandConstants() {

	}

	/**
	 * Each constant gives a display name, its ISO case number, its LC and LE byte counts (null
	 * when the field is absent), a fill byte (extended cases only) and the extended flag.
	 */
	public enum CommandCaseEnum {
		
		CASE1("Case 1, Short Length/Extended Length", CASE_1, NO_LC, NO_LE, null, false),
		CASE2_SHORT("Case 2, Short Length", CASE_2, NO_LC, COUNT_SHORT, null, false),
		CASE3_SHORT("Case 3, Short Length", CASE_3, COUNT_SHORT, NO_LE, null, false), 
		CASE4_SHORT("Case 4, Short Length", CASE_4, COUNT_SHORT, COUNT_SHORT, null, false),
		CASE2_EXTENDED("Case 2, Extended Length", CASE_2, NO_LC, COUNT_EXTENDED, EXTENDED_FILL_BYTE, true),
		CASE3_EXTENDED("Case 3, Extended Length", CASE_3, COUNT_EXTENDED, NO_LE, EXTENDED_FILL_BYTE, true),
		CASE4_EXTENDED("Case 4, Extended Length", CASE_4, COUNT_EXTENDED, COUNT_EXTENDED_LE_CASE4, EXTENDED_FILL_BYTE, true);

		private String name = null;
		private int isoCase = -1;
		private Integer byteCountLC = null;
		private Integer byteCountLE = null;
		private Byte fillByte = null;
		private boolean extendedLength = false;
		/**
		 * Set to null for a case without the field, so callers can tell "no field" from a numeric
		 * limit.
		 */
		private Integer lcMaximum = NO_LC;
		private Integer leMaximum = NO_LE;
		private int minimumLength = -1;
		private Integer maximumLength = -1;

		CommandCaseEnum(String name, int isoCase, Integer byteCountLC, Integer byteCountLE, Byte fillByte, boolean extendedLength) {
			this.name = name;
			this.isoCase = isoCase;
			this.byteCountLC = byteCountLC;
			this.byteCountLE = byteCountLE;
			this.fillByte = fillByte;

			boolean dataPresent = byteCountLC != GISOCommandConstants.NO_LC;

			this.extendedLength = extendedLength;

			// Both maxima start at the short or extended limit. The switch then clears the ones
			// the case lacks: case 1 clears both, case 2 clears LC, case 3 clears LE, and case 4
			// keeps both.
			leMaximum = this.extendedLength == false ? GISOCommandConstants.SHORT_MAX_LE : GISOCommandConstants.EXTENDED_MAX_LE;
			lcMaximum = this.extendedLength == false ? GISOCommandConstants.SHORT_MAX_LC : GISOCommandConstants.EXTENDED_MAX_LC;

			switch (isoCase) {
				case GISOCommandConstants.CASE_1:
					lcMaximum = NO_LC;
					leMaximum = NO_LE;
					break;
				case GISOCommandConstants.CASE_2:
					lcMaximum = NO_LC;
					break;
				case GISOCommandConstants.CASE_3:
					leMaximum = NO_LE;
				default:
					break;
			}

			// The minimum is the header plus the length field bytes, plus one data byte if LC is
			// present. The maximum adds the largest LC instead. CASE4_SHORT: 4+1+1=6, so the
			// minimum is 7 and the maximum is 6+255=261. CASE2_EXTENDED has no data, so
			// min=max=4+3=7. CASE4_EXTENDED: 4+3+2=9, so the minimum is 10 and the maximum is
			// 9+65535=65544.
			minimumLength = GISOCommandConstants.COUNT_HEADER;
			minimumLength += this.byteCountLC != null ? this.byteCountLC : 0;
			minimumLength += this.byteCountLE != null ? this.byteCountLE : 0;
			maximumLength = minimumLength;

			if (dataPresent) {
				minimumLength++;
				if (this.extendedLength) {
					maximumLength += GISOCommandConstants.EXTENDED_MAX_LC;
				}
				else {
					maximumLength += GISOCommandConstants.SHORT_MAX_LC; // not
																		// Extended
																		// Length
																		// Max
																		// LC
				}
			}
		}

		/**
		 * Returns an empty array when the case has no LC and lc is null. It throws when exactly
		 * one of the two is null. Otherwise lc must lie in 1..getMaximumLC(): 1..255 for short,
		 * 1..65535 for extended.
		 */
		public byte[] createLCBytes(Integer lc) throws IllegalArgumentException {
			// either both null, just a simple case

			if (byteCountLC == GISOCommandConstants.NO_LC && lc == GISOCommandConstants.NO_LC) {
				return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
			}
			else if (byteCountLC == GISOCommandConstants.NO_LC && lc != GISOCommandConstants.NO_LC) {
				throw new IllegalArgumentException("case without LC, value not permitted");
			}
			else if (byteCountLC != GISOCommandConstants.NO_LC && lc == GISOCommandConstants.NO_LC) {
				throw new IllegalArgumentException("case with LC, value not permitted as null");
			}
			else if (lc != GISOCommandConstants.NO_LC && (lc < GISOCommandConstants.MIN_LC || lc > lcMaximum)) {
				throw new IllegalArgumentException("LC only greater equals 0 and less equals " + lcMaximum + " permitted");
			}
			else {
				return GISOCommandAPDUUtil.createLCBytes(isExtended(), lc);
			}

		}

		/**
		 * Same checks as createLCBytes, but the range starts at MIN_LE, 0. For example, 0..256 for
		 * short and 0..65536 for extended. The enum constant itself is passed on, so the encoder
		 * can use its per-case LE byte count.
		 */
		public byte[] createLEBytes(Integer le) {

			if (byteCountLE == NO_LE && le == NO_LE) {
				return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
			}
			else if (byteCountLE == NO_LE && le != NO_LE) {
				throw new IllegalArgumentException("case without LE, value not permitted");
			}
			else if (byteCountLE != NO_LE && le == NO_LE) {
				throw new IllegalArgumentException("case with LE, value not permitted as null");
			}
			else if (le != NO_LE && (le < GISOCommandConstants.MIN_LE || le > leMaximum)) {
				throw new IllegalArgumentException("LE only greater equals " + GISOCommandConstants.MIN_LE + " and less equals " + leMaximum + " permitted");
			}
			else {
				return GISOCommandAPDUUtil.createLEBytes(isExtended(), le, this);
			}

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
			return extendedLength == false;
		}

		public boolean isCommandDataPresent() {
			return byteCountLC != GISOCommandConstants.NO_LC;
		}

		public boolean isLEPresent() {
			return byteCountLE != GISOCommandConstants.NO_LE;
		}

		public Integer getMaximumLC() {
			return lcMaximum;
		}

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
