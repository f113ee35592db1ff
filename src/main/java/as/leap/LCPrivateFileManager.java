package as.leap;

import android.util.Pair;

import as.leap.utils.LCUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CallbackTask;
import unnamed.PrivateFileCommand;

/**
 * This class manages the current user's {@link LCPrivateFile} objects on the private file server:
 * transfers, folders, metadata, deletes, moves, copies, shares and statistics. Transfers register
 * here so they can be cancelled.
 *
 * @see LCPrivateFile
 */
public final class LCPrivateFileManager {

    /**
     * Registered transfer tasks keyed by a generated UUID; the key is what an LCPrivateFile holds
     * as its pending task.
     */
    private static final Map<String, CallbackTask> tasks = new ConcurrentHashMap<>();

    /**
     * One lock guards every read and write of tasks, so cancel() can cancel and clear the map with
     * no register or unregister slipping in between. The concurrent map alone would not make those
     * steps atomic.
     */
    private static final Object lock = new Object();

    private LCPrivateFileManager() { }

    /**
     * Each call makes a fresh key, so registering the same task twice leaves two entries. The
     * caller must keep the key to unregister or cancel it.
     */
    public static String registerTask(CallbackTask task) {
        synchronized (lock) {
            String key = LCUtils.getUUID();
            tasks.put(key, task);
            return key;
        }
    }

    /**
     * A null key is ignored.
     */
    public static void unregisterTask(String key) {
        synchronized (lock) {
            // A null key returns early and leaves the map untouched.
            if (key == null) {
                return;
            }
            tasks.remove(key);
        }
    }

    /**
     * Uploads the file from its local path to its remote path.
     *
     * @param overwrite whether an existing file at the remote path is replaced
     */
    public static void saveInBackground(LCPrivateFile file, boolean overwrite, SaveCallback callback,
            ProgressCallback progressCallback) {
        new PrivateFileCommand(Command.Operation.UPLOAD, file, 0, overwrite, progressCallback)
                .submitAsync(callback);
    }

    /**
     * Uploads the file encrypted under the current user's master key.
     */
    public static void saveEncryptedInBackground(LCPrivateFile file, boolean overwrite,
            SaveCallback callback, ProgressCallback progressCallback) {
        PrivateFileCommand command = new PrivateFileCommand(Command.Operation.UPLOAD, file, 0,
                overwrite, progressCallback);
        // This flag is the only difference from saveInBackground.
        command.setResumable(true);
        command.submitAsync(callback);
    }

    /**
     * Downloads the file to savePath; the callback gets the absolute local path.
     */
    public static void downloadInBackground(LCPrivateFile file, String savePath,
            DownloadCallback callback, ProgressCallback progressCallback) {
        // With progressCallback before savePath, this constructor takes a full save path. The
        // folder form below puts the folder before progressCallback, so swapping the arguments
        // changes which constructor is used.
        new PrivateFileCommand(Command.Operation.DOWNLOAD, file, progressCallback, savePath)
                .submitAsync(callback);
    }

    /**
     * Downloads the file to its remote path under folder, or under
     * {@link LCPrivateFile#getFilesDirectory()} when folder is null.
     */
    public static void downloadToFolderInBackground(LCPrivateFile file, String folder,
            DownloadCallback callback, ProgressCallback progressCallback) {
        new PrivateFileCommand(Command.Operation.DOWNLOAD, file, folder, progressCallback)
                .submitAsync(callback);
    }

    /**
     * Downloads a file uploaded encrypted and writes it decrypted to savePath.
     */
    public static void downloadDecryptedInBackground(LCPrivateFile file, String savePath,
            DownloadCallback callback, ProgressCallback progressCallback) {
        PrivateFileCommand command = new PrivateFileCommand(Command.Operation.DOWNLOAD, file,
                progressCallback, savePath);
        // This flag is the only difference from downloadInBackground.
        command.setResumable(true);
        command.submitAsync(callback);
    }

    /**
     * Downloads a file uploaded encrypted and writes it decrypted to its remote path under folder.
     */
    public static void downloadDecryptedToFolderInBackground(LCPrivateFile file, String folder,
            DownloadCallback callback, ProgressCallback progressCallback) {
        PrivateFileCommand command = new PrivateFileCommand(Command.Operation.DOWNLOAD, file,
                folder, progressCallback);
        // This flag is the only difference from downloadToFolderInBackground.
        command.setResumable(true);
        command.submitAsync(callback);
    }

    /**
     * Creates a folder made with {@link LCPrivateFile#createDirectory(String)}.
     */
    public static void createFolderInBackground(LCPrivateFile folder, SaveCallback callback) {
        new PrivateFileCommand(Command.Operation.CREATE_FOLDER, folder).submitAsync(callback);
    }

    /**
     * Fills the file with its metadata from the server and hands it to the callback.
     */
    public static void getMetadataInBackground(LCPrivateFile file, GetCallback<LCPrivateFile> callback) {
        // The false here and the true in listInBackground are all that separate a single file's
        // metadata from a folder listing. Only the listing form takes limit and skip.
        new PrivateFileCommand(Command.Operation.FIND_FILES, file, false).submitAsync(callback);
    }

    /**
     * Fetches the folder's metadata with at most limit entries after skip; they are then in
     * {@link LCPrivateFile#getChildren()}.
     */
    public static void listInBackground(LCPrivateFile folder, int limit, int skip,
            GetCallback<LCPrivateFile> callback) {
        new PrivateFileCommand(Command.Operation.FIND_FILES, folder, true, limit, skip)
                .submitAsync(callback);
    }

    public static void deleteInBackground(LCPrivateFile file, DeleteCallback callback) {
        new PrivateFileCommand(Command.Operation.DELETE, file).submitAsync(callback);
    }

    /**
     * Deletes up to 50 files in one request; files already deleted are skipped.
     */
    public static void deleteAllInBackground(List<LCPrivateFile> files, DeleteCallback callback) {
        new PrivateFileCommand(Command.Operation.BATCH_DELETE, files).submitAsync(callback);
    }

    public static void moveInBackground(LCPrivateFile src, LCPrivateFile target, boolean overwrite,
            SaveCallback callback) {
        new PrivateFileCommand(Command.Operation.MOVE, src, target, overwrite).submitAsync(callback);
    }

    public static void copyInBackground(LCPrivateFile src, LCPrivateFile target, boolean overwrite,
            SaveCallback callback) {
        new PrivateFileCommand(Command.Operation.COPY, src, target, overwrite).submitAsync(callback);
    }

    /**
     * Moves each source to the target at the same index.
     */
    public static void moveAllInBackground(List<LCPrivateFile> srcs, List<LCPrivateFile> targets,
            BatchMoveFileCallback callback) {
        new PrivateFileCommand(Command.Operation.BATCH_MOVE, srcs, targets).submitAsync(callback);
    }

    /**
     * Copies each source to the target at the same index.
     */
    public static void copyAllInBackground(List<LCPrivateFile> srcs, List<LCPrivateFile> targets,
            BatchCopyFileCallback callback) {
        new PrivateFileCommand(Command.Operation.BATCH_COPY, srcs, targets).submitAsync(callback);
    }

    /**
     * Shares the file; its url and visibility are then in {@link LCPrivateFile#getSharedUrl()}
     * and {@link LCPrivateFile#getSharedVisiblity()}.
     */
    public static void shareInBackground(LCPrivateFile file, SaveCallback callback) {
        new PrivateFileCommand(Command.Operation.SHARE, file).submitAsync(callback);
    }

    /**
     * Gets the number of the user's files and the bytes they take.
     */
    public static void getStatisticsInBackground(GetCallback<Pair<Integer, Long>> callback) {
        // The no-argument command is the statistics request; nothing else builds it.
        new PrivateFileCommand().submitAsync(callback);
    }

    /**
     * Cancels and releases every registered transfer.
     */
    public static void cancel() {
        synchronized (lock) {
            for (Map.Entry<String, CallbackTask> entry : tasks.entrySet()) {
                // Every task is cancelled before the map is cleared. After that, keys still held
                // by files no longer resolve, and cancel(file) finds nothing for them.
                entry.getValue().cancel();
            }
            tasks.clear();
        }
    }

    /**
     * Cancels the file's pending transfer; does nothing when it has none.
     */
    public static void cancel(LCPrivateFile file) {
        synchronized (lock) {
            // Only the map entry is removed; the file still holds its key, and a later lookup just
            // misses.
            String key = file.getPendingTask();
            if (key == null) {
                return;
            }
            CallbackTask task = tasks.get(key);
            // The task may already be gone after cancel() or unregisterTask. In that case nothing
            // happens.
            if (task != null) {
                task.cancel();
                tasks.remove(key);
            }
        }
    }
}
