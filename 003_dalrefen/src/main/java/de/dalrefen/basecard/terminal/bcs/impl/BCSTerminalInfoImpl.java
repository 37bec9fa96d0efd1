package de.dalrefen.basecard.terminal.bcs.impl;

/**
 * Terminal number (ctn) and port (pn) of a CT-BCS terminal.
 */
public class BCSTerminalInfoImpl {

	private final int terminalNo;
	private final int port;

	/**
	 * @throws IllegalArgumentException if terminal number or port is negative
	 */
	public BCSTerminalInfoImpl(int ctn, int port) throws IllegalArgumentException {
		if (ctn < 0) {
			throw new IllegalArgumentException("illegal terminal number: " + ctn);
		}
		if (port < 0) {
			throw new IllegalArgumentException("illegal port: " + port);
		}
		this.terminalNo = ctn;
		this.port = port;
	}

	public int getTerminalNo() {
		return terminalNo;
	}

	public int getPort() {
		return port;
	}
}
