/*
 * Uploads a private file read from its local path as a PUT through Source on a shared pool thread,
 * adds the file's MD5 hash to the URL and updates the file from the JSON reply. Construction
 * registers the task with LCPrivateFileManager and hands the tag to the file through
 * cancelAndSetTask. Every exit from upload unregisters the tag, and the progress callback does so
 * as well on cancellation. cancel sets a volatile flag that the worker checks before starting and
 * after finishing, so a cancelled task delivers nothing; otherwise the callback gets null or the
 * mapped exception.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.LCPrivateFileManager;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;
import as.leap.utils.Md5;
import as.leap.utils.Source;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class UploadPrivateFileTask extends CallbackTask {

    private LCPrivateFile file;
    private int timeout;
    private Command command;
    private LCCallback<JSONObject> callback;
    /**
     * Package-visible so that UploadPrivateFileProgressCallback can unregister it.
     */
    String tag;
    private volatile boolean cancelled;
    ProgressCallback progressCallback;
    private HttpURLConnection connection;


    UploadPrivateFileTask(LCPrivateFile file, int timeout, Command command, LCCallback<JSONObject> callback,
                          ProgressCallback progressCallback) {
        this.file = file;
        this.timeout = timeout;
        this.command = command;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // The tag is registered before the file receives it, so the file always holds a registered
        // tag.
        tag = LCPrivateFileManager.registerTask(this);
        this.file.cancelAndSetTask(tag);
    }

    /**
     * One pool for all instances: at most three private uploads run at once, and the rest queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LCException e = upload();
                if (isCancelled()) return;
                deliver(callback, null, e, command);
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    final boolean isCancelled() {
        return cancelled;
    }

    private LCException upload() {
        // This early exit unregisters by itself, because the finally block below is not reached
        // from here.
        if (isCancelled()) {
            LCPrivateFileManager.unregisterTask(tag);
            return null;
        }

        FileInputStream fis = null;
        FileInputStream fisForMd5 = null;
        OutputStream out = null;
        LCException lastEx = null;
        try {
            // A zero or negative timeout falls back to 15000 ms for both read and connect.
            int timeout = this.timeout > 0 ? this.timeout : 15000;
            String uploadUrl = command.getRequestUrl();
            String hash;
            // A stored hash is reused; otherwise the MD5 is computed from its own stream, which
            // finally closes.
            if (!TextUtils.isEmpty(file.getHash())) {
                hash = file.getHash();
            } else {
                fisForMd5 = new FileInputStream(file.getLocalPath());
                hash = Md5.encode(fisForMd5);
            }

            // The upload reads from a stream separate from the one used for hashing, so it starts
            // at the file's beginning.
            fis = new FileInputStream(file.getLocalPath());
            // The hash is appended with "&", so the command's URL is expected to carry a query
            // string already.
            byte[] body = Source.fromURL(uploadUrl + "&hash=" + hash)
                    .method("PUT")
                    .readTimeout(timeout)
                    .connectTimeout(timeout)
                    .headers(command.addHeaders(null))
                    .contentType(file.resolveContentType())
                    .upload(fis, new UploadPrivateFileProgressCallback(this));

            // A null reply becomes a server error rather than a JSONException.
            if (body == null) throw new LCServerException("response is null");
            JSONObject response = new JSONObject(new String(body));
            command.parse(response);
            // The file is updated only after parse succeeds, so a rejected upload leaves it
            // unchanged.
            file.updateFromJson(command.getResult());

        } catch (JSONException e) {
            lastEx = new LCServerException(e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is caught before IOException because it is a subclass of it.
            lastEx = LCExceptionHandler.timeoutError();
        } catch (IOException e) {
            lastEx = new LCServerException(e);
        } catch (LCException e) {
            lastEx = e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fisForMd5 != null) {
                try {
                    fisForMd5.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) connection.disconnect();
            // Runs on success, failure and cancellation alike, so the tag never stays registered
            // after upload returns.
            LCPrivateFileManager.unregisterTask(tag);
        }
        // Null means the upload succeeded.
        return lastEx;
    }


}
