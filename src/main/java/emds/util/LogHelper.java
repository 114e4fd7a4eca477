/*
 * Routes error logging through one shared java.util.logging logger at SEVERE, with the throwable
 * attached.
 */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging helpers over java.util.logging (logger "emds.runtime").
 */
public class LogHelper {
//****************************************************************************
  private static Logger logger = Logger.getLogger("emds.runtime");
//****************************************************************************
  public static void logError(String msg, Throwable t) {
    // Output depends on the logger's configured level and handlers.
    logger.log(Level.SEVERE, msg, t);
  }
//****************************************************************************
}
