/*
 * Output target for log lines, with one method per level; each takes a tag and a message, and
 * errors can also carry a Throwable.
 */
package app.logging;

public interface LogSink {
    void logDebug(String tag, String message);

    void logError(String tag, String message);

    void logError(String tag, String message, Throwable throwable);

    void logInfo(String tag, String message);

    void logVerbose(String tag, String message);

    void logWarning(String tag, String message);
}
