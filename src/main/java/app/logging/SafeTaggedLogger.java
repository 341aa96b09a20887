/*
 * Logger that sends every message, with its current tag, to one LogSink. It starts with
 * NullLogSink until configure is called. TextUtils.isEmpty treats null like "", so null tags fall
 * back to defaultTag instead of throwing.
 */
package app.logging;

import android.text.TextUtils;

public class SafeTaggedLogger implements Logger {
    private LogSink sink = NullLogSink.getBaseInstance();
    private String defaultTag = "LoggerLib";
    private String tag = "LoggerLib";

    public SafeTaggedLogger(String defaultTag) {
        // A null or empty argument keeps "LoggerLib" as both the default and the current tag.
        if (!TextUtils.isEmpty(defaultTag)) {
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
        // Example: configure(null, "") selects NullLogSink, so output is dropped, and sets the tag
        // back to defaultTag.
        if (TextUtils.isEmpty(tag)) {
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
