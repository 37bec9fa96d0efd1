package de.dalrefen.basecard.terminal.pcsc.handler;

import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPinStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PinModifyStructure;
import de.dalrefen.common.system.LanguageEnum;

/**
 * Interface of handlers for data structures used in {@link AbstractPcsc20CardChannel }.
 *
 */
public interface Pcsc20PinStructureHandler {

    /**
     * prefix in terminal names of deprecated drivers
     */
    public static final String PREFIX_DRIVER_DEPRECATED_TERMINAL_NAME = "#";

    /**
     * prefix in terminal names of ccid-compliant drivers
     */
    public static final String PREFIX_CCID_TERMINAL_NAME = "*";

    /**
     * Fills a verify or modify structure.
     * <p>
     * A modify structure is built if the parameters are {@code PinModifyParameters}, otherwise a verify structure.
     *
     * @param params
     * @return an automatically built pin structure, based on the provided parameters.
     * @throws IllegalArgumentException
     */
    public AbstractPinStructure buildPinOperationStructure(final PinVerifyParameters params) throws IllegalArgumentException;

    /**
     * Fills a modify structure for the NPA specific PIN modification.
     *
     * @param timeout1
     * @param timeout2
     * @param language
     * @return the fully filled structure for NPA specific PIN modifications
     * @throws IllegalArgumentException
     */
    public PinModifyStructure buildPinModifyStructureNPA(final int timeout1, final int timeout2, final LanguageEnum language) throws IllegalArgumentException;

}
