/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * Describes how a card holder verification (PIN) is put into a command: the prompt, the number of
 * the PIN (or the application it belongs to), the encoding ("T.50 Encoding" = one ASCII byte per
 * digit, "Format 2 Pin Block Encoding" = ISO 9564 format 2 block) and the offset in the command
 * where the encoded PIN is written.
 */
public class CHVControl {

	public static final String T50_ENCODING = "T.50 Encoding";
	public static final String FORMAT2_PIN_BLOCK_ENCODING = "Format 2 Pin Block Encoding";

	private final String prompt;
	private final int chvNumber;
	private final String applicationID;
	private final String passwordEncoding;
	private final int passwordOffset;
	private final CardTerminalIOControl ioControl;

	public CHVControl(String prompt, int chvNumber, String passwordEncoding, int passwordOffset,
			CardTerminalIOControl ioControl) {
		this(prompt, chvNumber, null, passwordEncoding, passwordOffset, ioControl);
	}

	public CHVControl(String prompt, String applicationID, String passwordEncoding,
			int passwordOffset, CardTerminalIOControl ioControl) {
		this(prompt, 0, applicationID, passwordEncoding, passwordOffset, ioControl);
	}

	private CHVControl(String prompt, int chvNumber, String applicationID, String passwordEncoding,
			int passwordOffset, CardTerminalIOControl ioControl) {
		this.prompt = prompt;
		this.chvNumber = chvNumber;
		this.applicationID = applicationID;
		this.passwordEncoding = passwordEncoding;
		this.passwordOffset = passwordOffset;
		this.ioControl = ioControl;
	}

	public int chvNumber() {
		return chvNumber;
	}

	public String passwordEncoding() {
		return passwordEncoding;
	}

	public int passwordOffset() {
		return passwordOffset;
	}
}
