package de.dalrefen.opencard.terminal.bcs;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * A CT-API (BCS) class 3 reader, with PIN pad and display. The card services check for it to let
 * the reader take the PIN.
 */
public abstract class OCFBCSClass3Terminal extends CardTerminal {

	protected OCFBCSClass3Terminal(String name, String type, String address) throws CardTerminalException {
		super(name, type, address);
	}
}
