package de.dalrefen.basecard.terminal.pcsc.handler.impl;

import de.dalrefen.basecard.common.pin.PinVerifyParameters;

/**
 * Implementation of handlers for data structures used in {@link AbstractPcsc20CardChannel}.
 * <p>
 * This implementation is the general, non-specific fallback implementation.
 *
 */
public class Pcsc20PinStructureHandlerGeneral extends AbstractPcsc20PinStructureHandler {

    /**
     * package private default constructor - only the {@link Pcsc20PinStructureHandlerFactory} should instantiate this class.
     */
    Pcsc20PinStructureHandlerGeneral() {
    }

    /**
     * no additional, specific checks
     *
     * @param params
     * @throws IllegalArgumentException
     */
    @Override
    /* default */ void checkSpecific(PinVerifyParameters params) throws IllegalArgumentException {
        // do nothing
    }

}
