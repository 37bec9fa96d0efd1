package de.dalrefen.basecard.terminal.impl;

import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.impl.ResponseImpl;
import de.dalrefen.basecard.terminal.BTerminal;

/**
 * Base of the terminals, holding the information of the terminal (null where there is none).
 *
 * @param <X> type of the terminal information
 */
public abstract class AbstractBTerminalImpl<X> implements BTerminal {

	protected final X terminalInfo;

	protected AbstractBTerminalImpl(X terminalInfo) {
		this.terminalInfo = terminalInfo;
	}

	/**
	 * Splits the raw bytes of a response into data and response code.
	 *
	 * @throws IllegalArgumentException if raw is shorter than a response code
	 */
	protected Response convert(byte[] raw) throws IllegalArgumentException {
		return new ResponseImpl(raw);
	}
}
