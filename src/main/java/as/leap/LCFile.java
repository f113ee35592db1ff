/*
 * Holds a file either as bytes to upload or as a name and URL from the server, and maps it to
 * files under local cache and data roots. The byte constructors copy the data, cap its size,
 * default the name and mark the file dirty for upload. updateFromJson and setData mark it clean,
 * drop its task id and write the held bytes to the cache handle. Local paths use only the last
 * segment of the name, or of the URL when the name is empty. getContentType falls back from the
 * given MIME type to one looked up by extension, then to application/octet-stream.
 */
package as.leap;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File data for LC backend
 */
public class LCFile {

    /**
     * user not provide filename, we'll use this name
     */
    public static final String DEFAULT_NAME = "file";

    private String url;

    private String name;

    private byte[] data;

    private boolean dirty;

    private String mimeType;

    private String taskId;

    /**
     * Creates a new file with given name and data.
     */
    public LCFile(String name, byte[] data, String mimeType) {
        // 104857600 is 100 × 1024 × 1024; exactly that many bytes is allowed, one more throws. A
        // null array throws NullPointerException here.
        if (data.length > 104857600) {
            throw new IllegalArgumentException(String.format(getClass().getSimpleName() + " must be less than %d bytes", 104857600));
        }

        this.name = null == name ? DEFAULT_NAME : name;
        // Copying means later changes to the caller's array don't reach this file.
        this.data = Arrays.copyOf(data, data.length);
        this.mimeType = mimeType;
        this.dirty = true;
    }

    public LCFile(String name, byte[] data) {
        this(name, data, null);
    }

    public LCFile(byte[] data) {
        this(null, data, null);
    }

    public LCFile(byte[] data, String mimeType) {
        this(null, data, mimeType);
    }

    /**
     * Creates a new file with given name and url
     */
    public LCFile(String name, String url) {
        // This form holds no data and is not dirty, and unlike the byte constructors keeps a null
        // name as null.
        this.name = name;
        this.url = url;
    }

    /**
     * Get the filename.
     * 
     * @return the filename.
     */
    public String getName() {
        return this.name;

    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isDataAvailable() {
        // True when bytes are held in memory or the cache file named after the name or URL exists.
        return null != this.data || getLocalHandle().exist();
    }

    /**
     * Gets the mime-type for this file.
     * 
     * @return the mime-type for this file.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Gets the data for this file.
     * 
     * @return the data for this file.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Gets the url for this file.
     * 
     * @return the url for this file.
     */
    public String getUrl() {
        return this.url;
    }

    static FileHandle getCacheRoot() {
        return LeapCloud.getCacheHandle("files");
    }

    static FileHandle getDataRoot() {
        return LeapCloud.getDataHandle("files");
    }

    /**
     * get the real location of data
     * 
     * @return
     */
    public FileHandle getLocalHandle() {
        // The name wins over the url; e.g. name "a/b.png" gives "b.png" under the cache root, and
        // null is returned when both are empty.
        if (TextUtils.isEmpty(getName())) {
            if (!TextUtils.isEmpty(getUrl())) {
                return FileHandles.absolute(getCacheRoot(), lastSegment(getUrl()));
            }
        } else {
            return FileHandles.absolute(getCacheRoot(), lastSegment(getName()));
        }

        return null;
    }

    /**
     * Same naming rule as getLocalHandle, but under the persistent data root.
     */
    public FileHandle getPersistentHandle() {
        if (TextUtils.isEmpty(getName())) {
            if (!TextUtils.isEmpty(getUrl())) {
                return FileHandles.absolute(getDataRoot(), lastSegment(getUrl()));
            }
        } else {
            return FileHandles.absolute(getDataRoot(), lastSegment(getName()));
        }

        return null;
    }

    private static String lastSegment(String path) {
        // Splits on forward and back slashes, so "a/b\\c.txt" gives "c.txt"; "/" yields no
        // segments because split drops trailing empty strings.
        String[] segments = path.split("[/\\\\]");
        String last = segments.length == 0 ? null : segments[segments.length - 1];
        // Empty, "." and ".." become DEFAULT_NAME, so the result never names the root directory or
        // its parent.
        if (TextUtils.isEmpty(last) || ".".equals(last) || "..".equals(last)) {
            return DEFAULT_NAME;
        }
        return last;
    }

    public String getContentType() {
        String mimeType = getMimeType();
        if (TextUtils.isEmpty(mimeType) && null != getName()
                && getName().lastIndexOf(".") != -1) {
            // The extension is the text after the last dot, e.g. "report.pdf" gives "pdf".
            String extName = getName().substring(getName().lastIndexOf(".") + 1);
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            mimeType = mimeMap.getMimeTypeFromExtension(extName);
        }
        // generate mimeType automatically failed
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Updates stored data with json
     * 
     * @param jsonData
     */
    public void updateFromJson(JSONObject jsonData) {
        if (jsonData.has("name")) {
            try {
                this.name = jsonData.getString("name");
            } catch (JSONException je) {
                throw LCExceptionHandler.parseJsonError(je);
            }
        }
        if (jsonData.has("url")) {
            try {
                this.url = jsonData.getString("url");
            } catch (JSONException je) {
                throw LCExceptionHandler.parseJsonError(je);
            }
        }

        // A server response marks the file uploaded: clean, with no task id, and the in-memory
        // bytes are written to the cache file.
        this.dirty = false;
        this.taskId = null;

        getLocalHandle().tryWriteBytes(this.data);
    }

    /**
     * Updates stored data
     * 
     * @param data binary data
     */
    public void setData(byte[] data) {
        // The array is stored without copying and the file is marked clean, so a later save does
        // not upload it.
        this.data = data;
        this.dirty = false;
        this.taskId = null;
        getLocalHandle().tryWriteBytes(this.data);
    }

    public void setTaskId(String id) {
        // Any task tracked for this file is cancelled through LCFileManager before the new id
        // replaces it.
        LCFileManager.cancel(this);
        this.taskId = id;
    }

    String getTaskId() {
        return this.taskId;
    }

}
