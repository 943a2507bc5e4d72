package logging;

import android.util.Log;

/**
 * A logger with its own tag that prefixes each caller's tag to the message.
 */
public final class TaggedLogger {
    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String callerTag, String message) {
        Log.d(tag, callerTag + ": " + message);
    }

    public void warn(String callerTag, String message) {
        Log.w(tag, callerTag + ": " + message);
    }

    public void debugWithError(String callerTag, String message, Throwable t) {
        Log.d(tag, callerTag + ": " + message, t);
    }

    public void warnWithError(String callerTag, String message, Throwable t) {
        Log.w(tag, callerTag + ": " + message, t);
    }
}
