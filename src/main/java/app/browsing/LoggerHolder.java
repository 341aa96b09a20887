/*
 * Holds the shared Logger, set once from SdkLogger.getInstance() during class initialisation, and
 * hands it to callers such as Log2.
 */
package app.browsing;

import app.logging.Logger;

import com.obdator.engine.common.SdkLogger;

public final class LoggerHolder {
    private static final Logger logger;

    public static Logger getLogger() {
        return logger;
    }

    static {
        logger = SdkLogger.getInstance();
    }
}
