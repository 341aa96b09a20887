/*
 * LogSink that writes each call to android.util.Log at the matching priority, passing the tag
 * through unchanged. The two logError overloads differ only in whether a Throwable is attached.
 */
package app.logging;

import android.util.Log;

public class AndroidLogSink implements LogSink {
    private static final AndroidLogSink instance = new AndroidLogSink();

    public AndroidLogSink() {
    }

    @Override
    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
