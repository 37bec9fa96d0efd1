/*
 * Prefixes the message with "FATAL: " and logs it, with its throwable, at error level through the
 * logger the caller passes in.
 */
package de.drariren.csl.uom;

import org.slf4j.Logger;

/**
 * Logging helper.
 */
public final class LogHelper
{

  private LogHelper()
  {
  }

  public static void fatal(String message, Throwable t, Logger logger)
  {
    logger.error("FATAL: " + message, t);
  }
}
