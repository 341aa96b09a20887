/*
 * LogSink in which every method does nothing. The tagged loggers use it as their starting sink and
 * as the fallback for a null sink, so they never hold null.
 */
package app.logging;

public class NullLogSink implements LogSink {
    /**
     * A single shared instance, returned by getBaseInstance. It carries no state.
     */
    private static final NullLogSink mLogger = new NullLogSink();

    public static NullLogSink getBaseInstance() {
        return mLogger;
    }

    /**
     * Overloads for logAssert and for levels with a Throwable go beyond LogSink and are also
     * empty.
     */
    public void logAssert(String tag, String message) {
    }

    public void logAssert(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logDebug(String tag, String message) {
    }

    public void logDebug(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logError(String tag, String message) {
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logInfo(String tag, String message) {
    }

    public void logInfo(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logVerbose(String tag, String message) {
    }

    public void logVerbose(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logWarning(String tag, String message) {
    }

    public void logWarning(String tag, String message, Throwable throwable) {
    }
}
