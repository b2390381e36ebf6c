/*
 * Wraps one java.util.logging Logger and maps four levels onto it. Every overload goes through one
 * private method, which checks the level first and turns the message into text only when it will
 * be logged.
 */
package com.galtaren.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger of the library. It hands on to java.util.logging, where debug is FINE, info is
 * INFO, warn is WARNING and error is SEVERE.
 */
public class Log {

    private final Logger logger;

    /**
     * Package-private, so instances come from LogFactory. Logger.getLogger returns the same logger
     * to every caller of one name.
     */
    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    private void log(Level level, Object message, Throwable t) {
        if (logger.isLoggable(level)) {
            // logp names the logger itself as the source class, so java.util.logging does not
            // infer a caller. String.valueOf turns a null message into "null".
            logger.logp(level, logger.getName(), null, String.valueOf(message), t);
        }
    }
}
