/*
 * Provides one shared logger that tags its output with the fixed tag passed to SafeTaggedLogger.
 */
package com.obdator.engine.common;

import app.logging.Logger;
import app.logging.SafeTaggedLogger;

public final class SdkLogger extends SafeTaggedLogger
{
    private static final Logger instance = new SdkLogger();

    private SdkLogger()
    {
        super("EngineSdk");
    }

    public static Logger getInstance()
    {
        return instance;
    }
}
