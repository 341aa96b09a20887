package com.obdator.engine.common;

import app.logging.Logger;

public final class Log2 {
    private static final Logger logger = SdkLogger.getInstance();

    private Log2() {
    }

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void warn(String message) {
        logger.warning(message);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void error(String message, Throwable throwable) {
        logger.errorWithCause(message, throwable);
    }
}
