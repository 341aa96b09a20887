package com.obdator.security;

/***
 * Allows for logging the application.
 */
public class Log {

    /**
     * Tag used by the overloads that take no tag.
     */
    private static final String TAG = "WebrootSecurity";

    /**
     * With VERBOSE as the default, every level prints until setLoggingLevel raises the threshold.
     */
    private static final LoggingLevel DEFAULT_LEVEL = LoggingLevel.VERBOSE;

    private static LoggingLevel m_loggingLevel = DEFAULT_LEVEL;

    /**
     * Declaration order is the severity order that log() compares. NONE is last so, as a
     * threshold, it filters out all five printing levels.
     */
    public enum LoggingLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE
    }

    /**
     * Not instantiable; all methods are static.
     */
    private Log() {
    }

    /**
     * Logs Debug information.
     * 
     * @param tag
     *            Used to identify what message is from what class.
     *            Usually {@literal xxx.class.getSimpleName()}.
     * @param message
     *            The message contents.
     * @param tr
     *            {@link Throwable} if an error occurred, null otherwise.
     * @return The result of {@link android.util.Log}, or -1 if the
     *         message was filtered out by the logging level.
     */
    public static int d(String tag, String message, Throwable tr) {
        return log(LoggingLevel.DEBUG, tag, message, tr);
    }

    public static int d(String tag, String message) {
        return d(tag, message, null);
    }

    public static int d(String message) {
        return d(TAG, message, null);
    }

    public static int d(String message, Throwable tr) {
        return d(TAG, message, tr);
    }




    /**
     * Logs Error information.
     * 
     * @param tag
     *            Used to identify what message is from what class.
     *            Usually {@literal xxx.class.getSimpleName()}.
     * @param message
     *            The message contents.
     * @param tr
     *            {@link Throwable} if an error occurred, null otherwise.
     * @return The result of {@link android.util.Log}, or -1 if the
     *         message was filtered out by the logging level.
     */
    public static int e(String tag, String message, Throwable tr) {
        return log(LoggingLevel.ERROR, tag, message, tr);
    }

    public static int e(String tag, String message) {
        return e(tag, message, null);
    }

    public static int e(String message) {
        return e(TAG, message, null);
    }

    public static int e(String message, Throwable tr) {
        return e(TAG, message, tr);
    }


    /**
     * Logs Information. 
     * 
     * @param tag
     *            Used to identify what message is from what class.
     *            Usually {@literal xxx.class.getSimpleName()}.
     * @param message
     *            The message contents.
     * @param tr
     *            {@link Throwable} if an error occurred, null otherwise.
     * @return The result of {@link android.util.Log}, or -1 if the
     *         message was filtered out by the logging level.
     */
    public static int i(String tag, String message, Throwable tr) {
        return log(LoggingLevel.INFO, tag, message, tr);
    }

    public static int i(String tag, String message) {
        return i(tag, message, null);
    }

    public static int i(String message) {
        return i(TAG, message, null);
    }

    public static int i(String message, Throwable tr) {
        return i(TAG, message, tr);
    }





    private static int log(LoggingLevel level, String tag, String message, Throwable tr) {
        // "< 1" means the threshold ordinal is at most the message ordinal. For example, threshold
        // WARN (3) passes WARN and ERROR but returns -1 for INFO (2).
        if (m_loggingLevel.compareTo(level) < 1) {
            switch (level) {
            case VERBOSE:
                return android.util.Log.v(tag, message, tr);
            case DEBUG:
                return android.util.Log.d(tag, message, tr);
            case INFO:
                return android.util.Log.i(tag, message, tr);
            case WARN:
                return android.util.Log.w(tag, message, tr);
            case ERROR:
                return android.util.Log.e(tag, message, tr);
            // NONE as a message level never prints and falls through to -1.
            case NONE:
            default:
                break;
            }
        }
        return -1;
    }

    public static void setLoggingLevel(LoggingLevel level) {
        // Null falls back to DEFAULT_LEVEL. Storing null would make compareTo in log() throw on
        // every call.
        m_loggingLevel = level == null ? DEFAULT_LEVEL : level;
    }

    /**
     * Logs Verbose messages.
     * 
     * @param tag
     *            Used to identify what message is from what class.
     *            Usually {@literal xxx.class.getSimpleName()}.
     * @param message
     *            The message contents.
     * @param tr
     *            {@link Throwable} if an error occurred, null otherwise.
     * @return The result of {@link android.util.Log}, or -1 if the
     *         message was filtered out by the logging level.
     */
    public static int v(String tag, String message, Throwable tr) {
        return log(LoggingLevel.VERBOSE, tag, message, tr);
    }

    public static int v(String tag, String message) {
        return v(tag, message, null);
    }

    public static int v(String message) {
        return v(TAG, message, null);
    }

    public static int v(String message, Throwable tr) {
        return v(TAG, message, tr);
    }




    /**
     * Logs Warnings.
     * 
     * @param tag
     *            Used to identify what message is from what class.
     *            Usually {@literal xxx.class.getSimpleName()}.
     * @param message
     *            The message contents.
     * @param tr
     *            {@link Throwable} if an error occurred, null otherwise.
     * @return The result of {@link android.util.Log}, or -1 if the
     *         message was filtered out by the logging level.
     */
    public static int w(String tag, String message, Throwable tr) {
        return log(LoggingLevel.WARN, tag, message, tr);
    }

    public static int w(String tag, String message) {
        return w(tag, message, null);
    }

    public static int w(String message) {
        return w(TAG, message, null);
    }

    /**
     * Unlike the other overloads, this one is protected, so it can only be called from this
     * package.
     */
    protected static int w(String message, Throwable tr) {
        return w(TAG, message, tr);
    }
}
