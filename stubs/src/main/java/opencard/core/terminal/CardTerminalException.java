/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * A failure of a card terminal or of the communication with the card in it.
 */
public class CardTerminalException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	private transient CardTerminal terminal;

	public CardTerminalException(String message) {
		super(message);
	}

	public CardTerminalException(String message, CardTerminal terminal) {
		super(message);
		this.terminal = terminal;
	}

	/**
	 * @return the terminal that failed, or null if not known.
	 */
	public CardTerminal getCardTerminal() {
		return terminal;
	}
}
