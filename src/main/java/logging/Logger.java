/*
 * Static helpers that pass a tag and a message to android.util.Log, one level each: log and info
 * write at info, d and debug at debug, warn at warn, and e and error at error, while exception and
 * logException also pass a throwable at error level.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger: every call goes to android.util.Log under the given tag.
 */
public final class Logger {
    /**
     * Private, so the class is used only through its static calls.
     */
    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
