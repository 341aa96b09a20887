/*
 * Logger with the same behaviour as SafeTaggedLogger, except that tags are tested with
 * String.isEmpty. A null tag in the constructor or in configure therefore throws
 * NullPointerException instead of falling back.
 */
package app.logging;

public class TaggedLogger implements Logger {
    private LogSink sink = NullLogSink.getBaseInstance();
    private String defaultTag = "LoggerLib";
    private String tag = "LoggerLib";

    public TaggedLogger(String defaultTag) {
        // An empty string keeps "LoggerLib" as both the default and the current tag.
        if (!defaultTag.isEmpty()) {
            this.defaultTag = defaultTag;
            this.tag = defaultTag;
        }
    }

    @Override
    public void info(String message) {
        this.sink.logInfo(this.tag, message);
    }

    @Override
    public void error(String message) {
        this.sink.logError(this.tag, message);
    }

    @Override
    public void verbose(String message) {
        this.sink.logVerbose(this.tag, message);
    }

    @Override
    public void debug(String message) {
        this.sink.logDebug(this.tag, message);
    }

    @Override
    public void configure(LogSink sink, String tag) {
        // An empty tag becomes defaultTag and a null sink becomes the shared NullLogSink, so the
        // logging methods never see a null sink.
        if (tag.isEmpty()) {
            tag = this.defaultTag;
        }

        if (sink == null) {
            sink = NullLogSink.getBaseInstance();
        }

        this.sink = sink;
        this.tag = tag;
    }

    @Override
    public void warning(String message) {
        this.sink.logWarning(this.tag, message);
    }

    @Override
    public void errorWithCause(String message, Throwable throwable) {
        this.sink.logError(this.tag, message, throwable);
    }
}
