/*
 * Named logger used by every class of the library. It hands each message on to
 * java.util.logging: debug goes out at FINE and warn at WARNING.
 */
package com.enterprisedt.util.debug;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Logger that writes through java.util.logging.
 */
public class Logger
{
    private final java.util.logging.Logger logger;

    private Logger(String name)
    {
        logger = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Get the logger of the given name
     *
     * @param name name of the logger, usually the class name
     * @return logger
     */
    public static Logger getLogger(String name)
    {
        return new Logger(name);
    }

    /**
     * Log a debug message
     *
     * @param message message to log
     */
    public void debug(String message)
    {
        logger.fine(message);
    }

    /**
     * Log a debug message, filling its {0}-style placeholders with the arguments
     *
     * @param pattern message with placeholders
     * @param args values for the placeholders
     */
    public void debug(String pattern, Object... args)
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine(MessageFormat.format(pattern, args));
    }

    /**
     * Log a warning message
     *
     * @param message message to log
     */
    public void warn(String message)
    {
        logger.warning(message);
    }
}
