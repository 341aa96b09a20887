/*
 * Static logging helpers for the package. Each call forwards to the single Logger taken from
 * LoggerHolder when the class is initialised.
 */
package app.browsing;

import app.logging.Logger;

public final class Log2 {
    private static final Logger logger;

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void errorWithCause(String message, Throwable throwable) {
        logger.errorWithCause(message, throwable);
    }

    public static void info(String message) {
        logger.info(message);
    }

    static {
        // Read once, so Log2 and LoggerHolder share the same Logger instance.
        logger = LoggerHolder.getLogger();
    }
}
