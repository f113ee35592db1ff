/*
 * Writes log lines to Logcat, choosing the Log method by level; a level other than the five
 * handled here is dropped.
 */
package as.leap;

import android.util.Log;

import as.leap.exception.LCException;

public class ConsoleLogNode implements LogNode {

    @Override
    public void println(int logLevel, String tag, String message, Throwable tr) {
        // Only ERROR uses the throwable; the other levels log the message alone.
        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                if (tr == null) {
                    Log.e(tag, message);
                } else {
                    // An LCException logs just its message, any other throwable logs the message
                    // with its stack trace, and an exception thrown while logging is caught so it
                    // does not reach the caller.
                    try {
                        if (!(tr instanceof LCException)) {
                            Log.e(tag, message, tr);
                        } else {
                            Log.e(tag, tr.getMessage());
                        }
                    } catch (Exception e) {

                    }
                }
                break;
            default:
                break;
        }
    }
}
