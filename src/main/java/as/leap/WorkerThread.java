/*
 * Pairs a HandlerThread with two handlers: one that posts to the main thread, made in the
 * constructor, and one on this thread, made by prepare.
 */
package as.leap;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerThread extends HandlerThread {

    public Handler backgroundHandler;
    public Handler uiHandler;

    public WorkerThread(String name) {
        super(name);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the background handler on this thread's looper
     */
    public Handler prepare() {
        // getLooper returns null until the thread has been started, so call prepare only after
        // start.
        backgroundHandler = new Handler(getLooper());
        return backgroundHandler;
    }
}
