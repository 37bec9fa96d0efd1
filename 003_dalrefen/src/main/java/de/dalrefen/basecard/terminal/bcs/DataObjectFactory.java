package de.dalrefen.basecard.terminal.bcs;

import de.dalrefen.basecard.Command;

/**
 * Builds the data objects sent in CT-BCS commands and reads those the terminal returns.
 */
public interface DataObjectFactory {

	/** Tag of the display text (application label) DO. */
	byte TAG_DISPLAY_TEXT = (byte) 0x50;

	/** Tag of the waiting time DO (seconds). */
	byte TAG_WAITING_TIME = (byte) 0x80;

	/** Tag of the command-to-perform DO of PERFORM/MODIFY VERIFICATION. */
	byte TAG_COMMAND_TO_PERFORM = (byte) 0x52;

	/** Tag of the ICC status DO (GET STATUS, qualifier 0x80). */
	byte TAG_ICC_STATUS = (byte) 0x80;

	/** Tag of the card terminal manufacturer DO (GET STATUS, qualifier 0x46). */
	byte TAG_MANUFACTURER = (byte) 0x46;

	/**
	 * @return display text DO (50) holding the label
	 */
	byte[] createApplicationLabel(String label) throws IllegalArgumentException;

	/**
	 * @return display text DO (50) holding the label
	 */
	byte[] createApplicationLabel(byte[] label) throws IllegalArgumentException;

	/**
	 * @param seconds 0-255
	 * @return waiting time DO (80)
	 */
	byte[] createWaitingTime(Integer seconds) throws IllegalArgumentException;

	/**
	 * @return both DOs one after the other, or null if both are null or empty
	 */
	byte[] combine(byte[] first, byte[] second);

	/**
	 * Reads the status of one ICC from an ICC status DO: 80, length, one status byte per ICC
	 * (ICC 1 first), or a single status byte when the terminal was asked for this ICC alone.
	 * 
	 * @throws IllegalArgumentException if data is no ICC status DO or holds no status for the ICC
	 */
	ICCStatusDO createICCStatusDO(int icc, byte[] data) throws IllegalArgumentException;

	/**
	 * @param data card terminal manufacturer DO: 46, length, CTM (5), CTT (5), CTSV (5), discretionary data
	 * @throws IllegalArgumentException if data is no such DO
	 */
	CardTerminalManufacturerDO createCardTerminalManufacturerDO(byte[] data) throws IllegalArgumentException;

	/**
	 * Data of PERFORM VERIFICATION: the command-to-perform DO (52: control byte with PIN length
	 * and coding, insertion position, card command), the display texts (50) prompt, success and
	 * failure in this order (a text left out before a given one is sent empty) and the waiting
	 * time (80).
	 */
	byte[] createDataPerformVerfication(byte pinLength, byte pinCoding, int insertPosition, Command cardCommand,
			String promptMsg, String successMsg, String failedMsg, Integer timeout) throws IllegalArgumentException;

	/**
	 * Data of MODIFY VERIFICATION DATA: like PERFORM VERIFICATION, with the insertion positions of
	 * the old and the new PIN in the command-to-perform DO and six display texts (prompt, success,
	 * failure, prompt for the new PIN, its repetition, repetition failed).
	 */
	byte[] createDataModifyVerficationData(byte pinLength, byte pinCoding, int pinInsertPosition, int newPinInsertPosition,
			Command cardCommand, String promptMsg, String successMsg, String failedMsg, String promptNewMsg,
			String repeatNewMsg, String repeatFailedMsg, Integer timeout) throws IllegalArgumentException;
}
