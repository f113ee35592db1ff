package as.leap;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandle;
import as.leap.utils.LCUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LCPrivateFile, representing a private file/directory in cloud.
 * <p/>
 * Instances can be created using the '{@link LCPrivateFile#createDirectory(String) createDirectory}' and '
 * {@link LCPrivateFile#createFile(String) createFile}' methods.
 *
 *
 */
public class LCPrivateFile {

    /** The Constant TYPE_FILE. */
    public static final int TYPE_FILE = 0;

    /** The Constant TYPE_DIRECTORY. */
    public static final int TYPE_DIRECTORY = 1;

    /** The local path. */
    private String localPath;

    /** The remote path. */
    private String remotePath = null;

    /** The encoding. */
    private String encoding = "utf-8";

    /** The updated at. */
    private Date createdAt, updatedAt;

    /** The is directory. */
    private boolean directory;

    /** The size. */
    private String size;

    /** The bytes. */
    private long bytes;

    /** The children. */
    private List<LCPrivateFile> children = null;

    /** True, if this PrivateFile is shared. */
    private boolean shared;

    /** Who shared this file. */
    private String sharedFrom;

    /** The shared url. */
    private String sharedUrl;

    /** The shared visibility. */
    private String sharedVisibility;

    /** True, if marked as deleted. */
    private boolean deleted;

    /** The type. */
    private int type;

    /** True, if out of sync. */
    private boolean dirty = true;

    /** A pending task. */
    private String pendingTask;

    /** hash . */
    private String hash;

    /**the attribute of the ContentType*/
    private String contentType;

    /**
     * Instantiates a new LCPrivateFile.
     */
    private LCPrivateFile() {}

    /**
     * Instantiates a new LCPrivateFile.
     *
     * @param path    the path
     */
    private LCPrivateFile(String path) {
        this();
        remotePath = path;
    }

    /**
     * Creates the LCPrivateFile.
     *
     * @param localPath       the local path
     * @param remotePath      the remote path
     * @return the LCPrivateFile instance
     */
    public static LCPrivateFile createFile(String localPath, String remotePath) {
        LCPrivateFile ret = new LCPrivateFile(remotePath);
        ret.localPath = localPath;
        ret.type = TYPE_FILE;
        return ret;
    }

    /**
     * Creates the LCPrivateFile.
     *
     * @param remotePath the remote path
     * @return the LCPrivateFile instance
     */
    public static LCPrivateFile createFile(String remotePath) {
        LCPrivateFile ret = new LCPrivateFile(remotePath);

        ret.type = TYPE_FILE;
        return ret;
    }

    /**
     * Creates the directory.
     *
     * @param path the path
     * @return the LCPrivateFile instance
     */
    public static LCPrivateFile createDirectory(String path) {
        LCPrivateFile ret = new LCPrivateFile(path);

        ret.type = TYPE_DIRECTORY;
        return ret;
    }

    public static FileHandle getFilesDirectory() {
        return LeapCloud.getDataHandle("files");
    }

    /**
     * Gets the local path of the data hold in this LCPrivatefile.
     *
     * @return the local path
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Gets the remote path of the data hold in this LCPrivatefile.
     *
     * @return the remote path
     */
    public String getRemotePath() {
        return remotePath;
    }

    /**
     * Gets the remote path of the data hold in this LCPrivatefile with starting slash(/).
     *
     * @return the remote path
     */
    public String getRemotePathWithSlash() {
        // Adds one leading slash when it is missing. A null path stays null.
        if ((remotePath != null) && !remotePath.startsWith("/")) {
            return "/" + remotePath;
        }

        return remotePath;
    }

    /**
     * Gets the remote path of the data hold in this LCPrivatefile without starting slash(/).
     *
     * @return the remote path
     */
    public String getRemotePathWithoutSlash() {
        if ((remotePath != null) && remotePath.startsWith("/")) {
            // Removes only the first slash, e.g. "//a" becomes "/a".
            return remotePath.replaceFirst("/", "");
        }

        return remotePath;
    }

    /**
     * Gets the encoding of the private file, only valid for text file.
     *
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the encoding of the private file, only valid for text file.
     *
     * @param encoding the new encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Gets the time at private file created.
     *
     * @return      time when private file created at
     */
    public Date getCreatedAt() {
        // Returns a copy so callers cannot change the stored date.
        if(createdAt == null) {
            return  null;
        }
        return new Date(createdAt.getTime());
    }

    /**
     * Gets the last time at private file updated.
     *
     * @return      the last time at private file updated
     */
    public Date getUpdatedAt() {
        if(updatedAt == null){
            return null;
        }
        return new Date(updatedAt.getTime());
    }

    /**
     * Checks if it is a directory, otherwise it is a file.
     *
     * @return      true if it is a directory,false if it is a file
     */
    public boolean isDirectory() {
        return directory;
    }

    /**
     * Parses the metadata.
     *
     * @param result         the result
     */
    private void parseMetadata(JSONObject result) {
        try {
            if (result.has("size")) {
                size = result.getString("size");
            }

            if (result.has("bytes")) {
                bytes = result.getLong("bytes");
            }

            // A path already set by a factory method is never replaced by the server's path.
            if ((remotePath == null) && result.has("path")) {
                remotePath = result.getString("path");
            }

            if (result.has("is_dir")) {
                directory = result.getBoolean("is_dir");
            }

            if (result.has("createdAt")) {
                String createDate = result.getString("createdAt");
                if(createDate!= null){
                    createdAt = LCUtils.stringToDate(createDate);
                }
            }

            if (result.has("updatedAt")) {
                String updateDate = result.getString("updatedAt");
                if(updateDate != null){
                    updatedAt = LCUtils.stringToDate(updateDate);
                    // Checked after createdAt was parsed, so a real createdAt wins and updatedAt
                    // is only a fallback.
                    if(createdAt == null){
                        createdAt = updatedAt;
                    }
                }
            }

            if (result.has("hash")) {
                hash= result.getString("hash");
            }

            if(result.has("Content-Type")){
                contentType = result.getString("Content-Type");
            }

        } catch (JSONException e) {
            throw LCExceptionHandler.parseJsonError(e);
        }
    }

    public void updateFromJson(JSONObject resultJson) {
        parseMetadata(resultJson);
        // A full result marks the file in sync and drops any pending task id.
        dirty             = false;
        pendingTask = null;
    }

    public void setLocalPath(String newLocalPath) {
        // Setting a local path counts as being in sync with the cloud.
        dirty             = false;
        pendingTask  = null;
        localPath     = newLocalPath;
    }

    /**
     * Whatever is running for this file is cancelled before the new task id is recorded, so only
     * one id is held.
     */
    public void cancelAndSetTask(String taskId) {
        LCPrivateFileManager.cancel(this);
        pendingTask  = taskId;
    }

    public void updateMetadata(JSONObject resultJson) {
        parseMetadata(resultJson);
        // Unlike updateFromJson, the pending task id is left as it is.
        dirty = false;
    }

    public void updateFromFile(LCPrivateFile file, JSONObject resultJson) {
        parseMetadata(resultJson);
        dirty = false;
    }

    public void updateFromFileWithMetadata(LCPrivateFile file, JSONObject resultJson) {
        parseMetadata(resultJson);
        dirty = false;
    }

    public void parseSharedInfo(JSONObject result) {
        if (result.has("url")) {
            try {
                sharedUrl = result.getString("url");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }

        if (result.has("visibility")) {
            try {
                sharedVisibility = result.getString("visibility");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
    }

    public void markDeleted(JSONObject result) {
        deleted = true;
    }

    /**
     * Children are rebuilt only when contents is a non-empty array. A missing or empty array keeps
     * the previous children.
     */
    public void parseDirectoryContents(JSONObject result) {

        // parse the metadata first
        parseMetadata(result);
        dirty             = false;

        // shared or not ?
        if (result.has("isShared")) {
            try {
                shared = result.getBoolean("isShared");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }

        // who share this directory ?
        if (result.has("shared_from")) {
            try {
                sharedFrom = result.getString("shared_from");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }

        // parse the contents
        if (result.has("contents")) {
            try {
                JSONArray list    = result.getJSONArray("contents");
                int       length  = list.length();

                if (length > 0) {
                    this.children = new ArrayList<LCPrivateFile>();    // lazy init

                    for (int i = 0; i < length; i++) {
                        JSONObject metadata = list.getJSONObject(i);
                        boolean    isDir    = metadata.optBoolean("is_dir");
                        // Paths arrive URL-encoded and are decoded, e.g. "a%20b" becomes "a b". A
                        // missing path gives an empty string.
                        String     path     = Uri.decode(metadata.optString("path"));
                        LCPrivateFile  file;

                        if (isDir) {
                            file = createDirectory(path);
                        } else {
                            file = createFile(path);
                        }

                        // The decoded path is already set, so parseMetadata keeps it instead of
                        // the raw one from the JSON.
                        file.parseMetadata(metadata);
                        file.dirty = false;
                        children.add(file);
                    }
                }
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
    }

    /**
     * Gets the sub-directories and files in this directory, only set after the directory contents were parsed.
     *
     * @return the children
     */
    public List<LCPrivateFile> getChildren() {
        // Null means no non-empty contents were ever parsed. Otherwise callers get a read-only
        // view.
        if (children == null) {
            return null;
        }

        return Collections.unmodifiableList(children);
    }

    /**
     * Whether this directory has any sub-directories or files, only set after the directory contents were parsed.
     */
    public boolean hasChildren() {
        return (children != null) && !children.isEmpty();
    }

    /**
     * Gets the type of this LCPrivatefile, could be {@link #TYPE_DIRECTORY} or {@link #TYPE_FILE}.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Checks if is this LCPrivatefile been deleted and saved.
     *
     * @return true, if is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LCPrivateFile.class.getSimpleName());
        builder.append(" [");
        builder.append("size");                    // $NON-NLS-1$
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(size);
        builder.append(" , ");                    // $NON-NLS-1$
        builder.append("bytes");                // $NON-NLS-1$
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(bytes);
        builder.append(" , ");
        builder.append("path");                    // $NON-NLS-1$
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(remotePath);
        builder.append(" , ");
        builder.append("is_dir");                // $NON-NLS-1$
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(directory);
        builder.append(" , ");
        builder.append("createdAt");
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(createdAt);
        builder.append(" , ");
        builder.append("updatedAt");
        builder.append(" = ");
        builder.append(updatedAt);        // $NON-NLS-1$
        builder.append(" , ");
        builder.append("hash");
        builder.append(" = ");                    // $NON-NLS-1$
        builder.append(hash);
        builder.append(" , ");
        builder.append("Content-Type");
        builder.append(" = ");                   // $NON-NLS-1$
        builder.append(contentType);
        builder.append("]");

        return builder.toString();
    }

    /**
     * New instances start dirty. Parsing a server result or setting a local path clears the flag.
     */
    public boolean isDirty() {
        return dirty;
    }

    public String getSharedUrl() {
        return sharedUrl;
    }

    public String getSharedVisiblity() {
        return sharedVisibility;
    }

    String getPendingTask() {
        return pendingTask;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String fileHash) {
        this.hash = fileHash;
    }

    /**
     * Uses the stored content type first, then the extension after the last dot, then
     * application/octet-stream.
     */
    public String resolveContentType() {
        String tempContentType = contentType;
        if(TextUtils.isEmpty(tempContentType) && getRemotePath()!= null &&
                getRemotePath().lastIndexOf(".") != -1 ) {
            // "dir/a.png" looks up "png". "a." gives an empty extension and "a.b/c" gives "b/c";
            // both find no type and end as application/octet-stream.
            String extend = getRemotePath().substring(getRemotePath().lastIndexOf(".") + 1);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            tempContentType = map.getMimeTypeFromExtension(extend);
        }
        if(TextUtils.isEmpty(tempContentType)){
            tempContentType = "application/octet-stream";
        }
        return tempContentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
