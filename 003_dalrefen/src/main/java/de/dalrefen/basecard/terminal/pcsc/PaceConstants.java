package de.dalrefen.basecard.terminal.pcsc;

/**
 * Constants of PACE at PC/SC readers (PC/SC part 10 AMD1).
 */
public interface PaceConstants {

	/** Function index of GetReaderPACECapabilities in EstablishPACEChannel. */
	public static final byte FUNCTION_GET_READER_PACE_CAPABILITIES = 0x01;

	/**
	 * Capabilities of a reader reported by GetReaderPACECapabilities, with their bit.
	 */
	public enum PaceCapabilityEnum {
		ESIGN(0x10), EID(0x20), PACE(0x40), DESTROY_PACE_CHANNEL(0x80);

		private final int bit;

		private PaceCapabilityEnum(int bit) {
			this.bit = bit;
		}

		public int getBit() {
			return bit;
		}
	}
}
