/*
 * Level-based logging API. configure selects the LogSink and tag that later calls use.
 */
package app.logging;

public interface Logger {
    void info(String message);

    void error(String message);

    void verbose(String message);

    void debug(String message);

    void configure(LogSink sink, String tag);

    void warning(String message);

    void errorWithCause(String message, Throwable throwable);
}
