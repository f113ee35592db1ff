package as.leap;

import android.util.Log;

/**
 * The log of the SDK. Debug and info lines are written only when debugEnabled is set; warnings and
 * errors always.
 */
public final class LCLog {

    private static final String TAG = "LeapCloud";

    /**
     * Off by default. While off, d, i and the log, debug and info of the loggers print nothing.
     */
    public static boolean debugEnabled;

    private static final LogNode logNode = new ConsoleLogNode();

    /**
     * Log of the requests and of the event uploads.
     */
    public static final Logger logger = new Logger();

    /**
     * Log of the inner workings (sessions, marketing).
     */
    public static final Logger internal = new Logger();

    private LCLog() {
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            logNode.println(Log.DEBUG, tag, msg, null);
        }
    }

    public static void i(String tag, String msg) {
        if (debugEnabled) {
            logNode.println(Log.INFO, tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        logNode.println(Log.WARN, tag, msg, null);
    }

    /**
     * Written under the SDK's own tag, "LeapCloud".
     */
    public static void e(String msg) {
        logNode.println(Log.ERROR, TAG, msg, null);
    }

    public static void e(String tag, String msg) {
        logNode.println(Log.ERROR, tag, msg, null);
    }

    /**
     * The throwable's message becomes the line, and the throwable itself goes along with it.
     */
    public static void e(String tag, Throwable tr) {
        logNode.println(Log.ERROR, tag, tr.getMessage(), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        logNode.println(Log.ERROR, tag, msg, tr);
    }

    public static class Logger {

        /**
         * Package-private: apps use the two instances, logger and internal.
         */
        Logger() {
        }

        /**
         * Debug level, so it is written only when debugEnabled is set.
         */
        public void log(String tag, String msg) {
            d(tag, msg);
        }

        public void debug(String tag, String msg) {
            d(tag, msg);
        }

        public void info(String tag, String msg) {
            i(tag, msg);
        }

        /**
         * Always written, even when debugEnabled is off.
         */
        public void error(String tag, String msg) {
            e(tag, msg);
        }
    }
}
