/*
 * Static wrappers that pass plain or parameterized messages to an SLF4J logger at debug or info
 * level. The method begin and end helpers add " - begin" or " - end" to the method text and log it
 * at debug level.
 */
package de.drariren.csc.signservice.model.log;

import org.slf4j.Logger;

/**
 * Utility class to improve logging behavior.
 */
public final class LogUtil
{

    private LogUtil()
    {
        // Hide default constructor
    }

    public static void logDebug(Logger logger, String text)
    {
        logger.debug(text);
    }

    /**
     * The varargs array becomes SLF4J's argument array, so the {} placeholders in the format are
     * filled in order.
     */
    public static void logDebug(Logger logger, String format, final Object... arguments)
    {
        logger.debug(format, arguments);
    }


    public static void logInfo(Logger logger, String text)
    {
        logger.info(text);
    }


    public static void logInfo(Logger logger, String format, final Object... arguments)
    {
        logger.info(format, arguments);
    }


    /**
     * Unlike logMethodBegin, the method text is itself the format with no suffix, so it must carry
     * its own {} placeholders.
     */
    public static void logMethodBeginGet(Logger logger, String method, final Object... arguments)
    {
        logDebug(logger, method, arguments);
    }


    public static void logMethodBegin(Logger logger, String method)
    {
        logDebug(logger, method + " - begin");
    }


    public static void logMethodBegin(Logger logger, String method, final Object... arguments)
    {
        // The suffix follows the method text, so placeholders still line up with arguments: "load
        // {}" with 7 logs "load 7 - begin".
        logDebug(logger, method + " - begin", arguments);
    }


    public static void logMethodEnd(Logger logger, String method)
    {
        logDebug(logger, method + " - end");
    }


    public static void logMethodEnd(Logger logger, String method, final Object... arguments)
    {
        logDebug(logger, method + " - end", arguments);
    }


}
