package de.dalrefen.basecard.terminal.pcsc.handler.impl;

import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns the instance of the handler classes which make sense for a given, driver-specific terminal name.
 */
public final class Pcsc20PinStructureHandlerFactory {

    /**
     * Marker in terminal names of the Reiner SCT PP_A pinpad, handled separately on Linux.
     */
    public static final String CARDTERMINAL_MANUFACTURER_REINER_LINUX_PP_A = "pp_a";

    /**
     * Kobil marker in terminal names
     */
    public static final String CARDTERMINAL_MANUFACTURER_KOBIL = "kobil";

    /**
     * Omnikey marker in terminal names
     */
    public static final String CARDTERMINAL_MANUFACTURER_OMNIKEY = "omnikey";

    /**
     * Reiner SCT marker in terminal names
     */
    public static final String CARDTERMINAL_MANUFACTURER_REINER = "reiner";

    private Pcsc20PinStructureHandlerFactory() {
    }
    /**
     * The IDs are only map keys. Each is one more than the previous, so all six stay distinct.
     */
    private static final Integer ID_GENERAL = Integer.valueOf(0);
    private static final Integer ID_KOBIL = Integer.valueOf(ID_GENERAL + 1);
    private static final Integer ID_REINER = Integer.valueOf(ID_KOBIL + 1);
    private static final Integer ID_OMNIKEY = Integer.valueOf(ID_REINER + 1);
    private static final Integer ID_OMNIKEY_DEPRECATED = Integer.valueOf(ID_OMNIKEY + 1);
    private static final Integer ID_REINER_PINPAD = Integer.valueOf(ID_OMNIKEY_DEPRECATED + 1);

    /**
     * The map is touched only inside the synchronized getHandler, so each ID maps to at most one
     * instance, created on first use.
     */
    private static Map<Integer, Pcsc20PinStructureHandler> handlerMap = new HashMap<Integer, Pcsc20PinStructureHandler>();

    /**
     * Determines the instance of the handler class which makes sense for a given driver-specific terminal name.
     * Instances are created once and cached.
     *
     * @param terminalName vendor-specific name for a terminal, matched case-insensitively
     * @return the handler for the terminal
     */
    public static synchronized Pcsc20PinStructureHandler getHandler(String terminalName) {
        // terminalName must not be null, because toLowerCase would throw NullPointerException.
        Pcsc20PinStructureHandler result;

        // The checks run in order, so a name containing several markers gets the first match:
        // Kobil before Reiner before Omnikey. Names are lowercased before matching.
        if (terminalName.toLowerCase().indexOf(CARDTERMINAL_MANUFACTURER_KOBIL) != -1) {
            result = handlerMap.get(ID_KOBIL);

            if (result == null) {
                result = new Pcsc20PinStructureHandlerKobil();
                handlerMap.put(ID_KOBIL, result);
            }
        } else if (terminalName.toLowerCase().indexOf(CARDTERMINAL_MANUFACTURER_REINER) != -1) {
            // The PP_A handler is used only when os.name contains linux. Elsewhere a PP_A name
            // gets the plain Reiner handler.
            if (terminalName.toLowerCase().indexOf(CARDTERMINAL_MANUFACTURER_REINER_LINUX_PP_A) != -1
                    && System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
                result = handlerMap.get(ID_REINER_PINPAD);

                if (result == null) {
                    result = new Pcsc20PinStructureHandlerReinerPinpad();
                    handlerMap.put(ID_REINER_PINPAD, result);
                }

            } else {
                result = handlerMap.get(ID_REINER);

                if (result == null) {
                    result = new Pcsc20PinStructureHandlerReiner();
                    handlerMap.put(ID_REINER, result);
                }

            }
        } else if (!terminalName.toLowerCase().startsWith(Pcsc20PinStructureHandler.PREFIX_DRIVER_DEPRECATED_TERMINAL_NAME)
                && terminalName.toLowerCase().indexOf(CARDTERMINAL_MANUFACTURER_OMNIKEY) != -1) {
            result = handlerMap.get(ID_OMNIKEY);

            if (result == null) {
                result = new Pcsc20PinStructureHandlerOmnikey();
                handlerMap.put(ID_OMNIKEY, result);
            }

        } else if (terminalName.toLowerCase().startsWith(Pcsc20PinStructureHandler.PREFIX_DRIVER_DEPRECATED_TERMINAL_NAME)
                && terminalName.toLowerCase().indexOf(CARDTERMINAL_MANUFACTURER_OMNIKEY) != -1) {
            result = handlerMap.get(ID_OMNIKEY_DEPRECATED);

            if (result == null) {
                result = new Pcsc20PinStructureHandlerOmnikeyDeprecated();
                handlerMap.put(ID_OMNIKEY_DEPRECATED, result);
            }

        } else {
            result = handlerMap.get(ID_GENERAL);

            if (result == null) {
                result = new Pcsc20PinStructureHandlerGeneral();
                handlerMap.put(ID_GENERAL, result);
            }

        }
        return result;
    }
}
