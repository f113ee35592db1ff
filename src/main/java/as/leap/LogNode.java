package as.leap;

/**
 * Where LCLog writes. Levels are the android.util.Log constants.
 */
public interface LogNode {

    /**
     * Implementations choose the output; the level gives the severity, and tr holds the failure if
     * there is one.
     */
    void println(int logLevel, String tag, String message, Throwable tr);
}
