package as.leap;

import as.leap.utils.LCUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CallbackTask;
import unnamed.FileCommand;

/**
 * This class manages tasks for saving and loading {@link LCFile} objects to and from the network.
 *
 * @see LCFile
 */
public final class LCFileManager {

    /**
     * Registered tasks keyed by a generated UUID; the key is what an LCFile stores so one upload
     * or download can be cancelled later.
     */
    private static final Map<String, CallbackTask> tasks = new ConcurrentHashMap<>();

    /**
     * Guards register, unregister and both cancel methods so a cancel-all cannot interleave with a
     * registration or a single cancel.
     */
    private static final Object lock = new Object();

    private LCFileManager() { }

    /**
     * Returns a fresh key for every call, so registering the same task twice gives two entries.
     */
    public static String registerTask (CallbackTask task) {
        synchronized (lock) {
            String key = LCUtils.getUUID();
            tasks.put(key, task);
            return key;
        }
    }

    /**
     * A null key is ignored, so unregistering a file that never started a task does nothing.
     */
    public static void unregisterTask (String key) {
        synchronized (lock) {
            if (key == null) {
                return;
            }
            tasks.remove(key);
        }
    }

    /**
     * @see #saveInBackground(LCFile, int, SaveCallback, ProgressCallback)
     */
    public static void saveInBackground (LCFile file, SaveCallback callback, ProgressCallback progressCallback) {
        saveInBackground(file, 0, callback, progressCallback);
    }

    /**
     * save file to the server, the task is started as soon as this method is called
     *
     * @param file
     *            the file to save
     */
    public static void saveInBackground (LCFile file, int minLengthControl, SaveCallback callback,
            ProgressCallback progressCallback) {
        // A minLengthControl of 0 is what the shorter overloads pass.
        FileCommand command = new FileCommand(Command.Operation.UPLOAD, file, minLengthControl, progressCallback);
        command.submitAsync(callback);
    }

    /**
     * @see #saveInBackground(LCFile, int, SaveCallback, ProgressCallback)
     */
    public static void saveInBackground (LCFile file, SaveCallback callback) {
        saveInBackground(file, 0, callback, null);
    }

    /**
     * download file from the server, the task is started as soon as this method is called
     */
    public static void getDataInBackground (LCFile file, GetDataCallback callback, ProgressCallback progressCallback) {
        FileCommand command = new FileCommand(Command.Operation.DOWNLOAD, file, progressCallback);
        command.submitAsync(callback);
    }

    /**
     * @see #getDataInBackground(LCFile, GetDataCallback, ProgressCallback)
     */
    public static void getDataInBackground (LCFile file, GetDataCallback callback) {
        getDataInBackground(file, callback, null);
    }

    /**
     * call this method to cancel and release all the tasks that already registered
     */
    public static void cancel () {
        // Each task is cancelled before the map is cleared, so no registered task is dropped
        // without being cancelled.
        synchronized (lock) {
            for (Map.Entry<String, CallbackTask> entry : tasks.entrySet()) {
                entry.getValue().cancel();
            }
            tasks.clear();
        }
    }

    /**
     * Does nothing when the file holds no key or its task has already been removed.
     */
    public static void cancel(LCFile file){
        synchronized (lock) {
            String key = file.getTaskId();
            if(key == null) {
                return;
            }
            CallbackTask task = tasks.get(key);
            if(task != null) {
                task.cancel();
                tasks.remove(key);
            }
        }
    }
}
