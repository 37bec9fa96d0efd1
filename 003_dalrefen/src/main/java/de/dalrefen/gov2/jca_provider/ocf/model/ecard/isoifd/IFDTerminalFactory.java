package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl.IFDTerminalFactoryImpl;

import opencard.core.terminal.CardTerminal;

/**
 * Interface to create an isoifd wrapper for an opencard
 * terminal instance
 */

public interface IFDTerminalFactory {
	
	/**
	 * Set once, when the interface is initialized, from the implementation's getInstance. All
	 * users of this constant share that one instance.
	 */
	public static final IFDTerminalFactory DEFAULT_FACTORY = IFDTerminalFactoryImpl.getInstance();
	
	public IFDTerminal createIFDTerminal(CardTerminal ct);
}
