/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * A terminal or terminal factory could not be set up.
 */
public class TerminalInitException extends CardTerminalException {

	private static final long serialVersionUID = 1L;

	public TerminalInitException(String message) {
		super(message);
	}
}
