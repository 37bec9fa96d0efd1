package de.dalrefen.basecard.terminal.pcsc.handler.impl;

import de.dalrefen.basecard.common.pin.PinVerifyParameters;

/**
 * PIN structure handler chosen by Pcsc20PinStructureHandlerFactory for readers named "OmnikeyDeprecated". It
 * builds the structures as the general handler does; no restriction of these readers beyond the
 * general checks is known.
 */
public class Pcsc20PinStructureHandlerOmnikeyDeprecated extends AbstractPcsc20PinStructureHandler {

    Pcsc20PinStructureHandlerOmnikeyDeprecated() {
    }

    @Override
    /* default */ void checkSpecific(PinVerifyParameters params) throws IllegalArgumentException {
        // no reader specific restriction
    }
}
