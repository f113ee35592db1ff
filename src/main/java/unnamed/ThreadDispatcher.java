/*
 * Runnable base sharing the SDK's background and UI handlers, read at class load; runOnUiThread
 * posts to the UI handler, or runs inline when it is null.
 */
package unnamed;

import android.os.Handler;

import as.leap.LeapCloud;

public abstract class ThreadDispatcher implements Runnable {

    public static Handler backgroundHandler = LeapCloud.handlers.backgroundHandler;

    public static Handler uiHandler = LeapCloud.handlers.uiHandler;

    public static void runOnUiThread(Runnable task) {
        if (uiHandler != null) {
            uiHandler.post(task);
        } else {
            task.run();
        }
    }
}
