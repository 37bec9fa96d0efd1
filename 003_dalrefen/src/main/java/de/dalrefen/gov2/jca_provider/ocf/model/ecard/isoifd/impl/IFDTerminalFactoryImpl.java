/*
 * Hands out one shared factory that wraps an OpenCard CardTerminal in an IFDTerminal; only PC/SC
 * terminals are supported.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDTerminal;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDTerminalFactory;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import opencard.core.terminal.CardTerminal;

/**
 * Default implementation of the IFDTerminalFactory interface
 * 
 * 
 */
public class IFDTerminalFactoryImpl implements IFDTerminalFactory {

    private static IFDTerminalFactoryImpl SINGLETON = null;

    private IFDTerminalFactoryImpl() {
        // Nothing to do
    }

    /**
     * @return singleton instance
     */
    public static synchronized IFDTerminalFactoryImpl getInstance() {
        // The synchronized method makes this check and the creation atomic, so concurrent first
        // calls still get one instance.
        if (SINGLETON == null) {
            SINGLETON = new IFDTerminalFactoryImpl();
        }
        return SINGLETON;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDTerminalFactory
     * #createIFDTerminal(opencard.core.terminal.CardTerminal)
     */
    public IFDTerminal createIFDTerminal(CardTerminal cardTerminal) {
        // isInstance also accepts subclasses and returns false for null, so a null argument falls
        // through to null.
        if (PCSCCardTerminal.class.isInstance(cardTerminal)) {
            return new PcscIFDTerminalImpl((PCSCCardTerminal) cardTerminal);
        }

        // Any other terminal type gets null, not an exception, so callers must check the result.
        return null;
    }
}
