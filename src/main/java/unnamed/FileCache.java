package unnamed;

import as.leap.ILCCache;
import as.leap.LCLog;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A queue of records on disk, one file per record, in one directory. A file name starts with a
 * stamp that grows with each write, so names sort oldest first, and carries the record's type.
 * When the files pass either limit (total bytes or count), the oldest are deleted.
 */
public class FileCache {

    private static final String TAG = FileCache.class.getName();

    private static long lastStamp;

    private final FileHandle dir;
    private final long maxBytes;
    private final int maxCount;

    /**
     * maxBytes is widened to long for comparison with the summed file lengths.
     */
    public FileCache(FileHandle dir, int maxBytes, int maxCount) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;
    }

    private static synchronized long nextStamp() {
        // At least one past the last stamp, so two writes in the same millisecond, or after the
        // clock goes back, still get distinct, growing stamps. The stamp is static, so it is
        // shared by every cache in the process.
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /**
     * Writes mData of the entry to a new file, then trims the cache. Returns the file, or null
     * when it could not be written.
     */
    public synchronized File write(ILCCache.Entry entry) {
        // Called on every write, so a directory removed in between is recreated.
        dir.getFile().mkdirs();
        // Padded to fifteen digits so the name sort matches stamp order, e.g. stamp 42 gives
        // "000000000000042_".
        String name = String.format("%015d", nextStamp()) + "_" + entry.type + "_" + entry.version;
        if (entry.key != null) {
            name += "_" + entry.key;
        }
        FileHandle handle = FileHandles.absolute(dir, name);
        try {
            handle.writeString(entry.mData);
        } catch (IOException e) {
            LCLog.e(TAG, e);
            return null;
        }
        trim();
        return handle.getFile();
    }

    /**
     * The oldest files, at most count of them.
     */
    public synchronized List<File> getFiles(int count) {
        List<File> files = listFiles();
        // The result is a copy of the sorted list; a count larger than the number of files gives
        // them all.
        return new ArrayList<File>(files.subList(0, Math.min(count, files.size())));
    }

    public synchronized void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

    public synchronized void delete(File file) {
        file.delete();
    }

    private List<File> listFiles() {
        File[] files = dir.getFile().listFiles();
        // listFiles gives null when the directory is missing or cannot be read; this is treated as
        // empty.
        if (files == null) {
            return new ArrayList<File>();
        }
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                list.add(file);
            }
        }
        // All files share one directory, so sorting by path sorts by name: oldest first.
        Collections.sort(list);
        return list;
    }

    private void trim() {
        List<File> files = listFiles();
        long bytes = 0;
        for (File file : files) {
            bytes += file.length();
        }
        int count = files.size();
        for (File file : files) {
            // Deletion runs oldest first until both limits hold, and it can reach the file just
            // written.
            if (bytes <= maxBytes && count <= maxCount) {
                break;
            }
            bytes -= file.length();
            count--;
            file.delete();
        }
    }
}
