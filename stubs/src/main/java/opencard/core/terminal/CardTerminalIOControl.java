/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * How a terminal with its own keypad takes an input: maximum number of characters (0 = no limit),
 * timeout in seconds, the characters allowed and the characters that end the input.
 */
public class CardTerminalIOControl {

	private final int maxInputChars;
	private final int timeout;
	private final String allowedChars;
	private final String terminatorChars;

	public CardTerminalIOControl(int maxInputChars, int timeout, String allowedChars,
			String terminatorChars) {
		this.maxInputChars = maxInputChars;
		this.timeout = timeout;
		this.allowedChars = allowedChars;
		this.terminatorChars = terminatorChars;
	}
}
