package de.dalrefen.opencard.terminal.bcs;

import de.dalrefen.basecard.terminal.bcs.impl.AbstractBCSTerminalImpl;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * An OpenCard terminal over a CT-BCS (CT-API) reader; card services may talk to the reader directly.
 */
public abstract class AbstractOCFBCSTerminal extends CardTerminal {

	protected AbstractOCFBCSTerminal(String name, String type, String address) throws CardTerminalException {
		super(name, type, address);
	}

	/**
	 * @return the BCS terminal behind this OpenCard terminal
	 */
	public abstract AbstractBCSTerminalImpl<?> getBCSTerminal();
}
