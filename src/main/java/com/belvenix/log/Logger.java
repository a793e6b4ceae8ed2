/*
 * Wraps a java.util.logging logger, mapping debug to FINE, warn to WARNING and error to SEVERE.
 * Debug output therefore appears only when the underlying logger's level lets FINE through.
 */
package com.belvenix.log;

import java.util.logging.Level;

/**
 * Logs through java.util.logging under the given name.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    public Logger(String name) {
        // getLogger hands back the same logger for the same name.
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
