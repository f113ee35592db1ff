/*
 * Downloads a private file over HttpURLConnection on a fixed pool of three threads, decrypts the
 * body with LCCryptor straight into a local file, and delivers the file's absolute path or an
 * LCException to the callback. The constructor registers the task with LCPrivateFileManager and
 * records the returned key on the file; download() unregisters it again. cancel() may run on
 * another thread: it sets the volatile flag and disconnects, and the worker then returns without
 * delivering anything. On success, the file's local path and any sent content type are stored on
 * it.
 */
package unnamed;

import android.util.Pair;
import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCCryptor;
import as.leap.LCPrivateFile;
import as.leap.LCPrivateFileManager;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DecryptingFileDownloadTask extends CallbackTask {

    /**
     * Static, so every instance of this class shares three worker threads, and extra downloads
     * wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private LCPrivateFile privateFile;
    private Command command;
    private String targetDir;
    private LCCallback<String> callback;
    /**
     * Package-private so DecryptProgressCallback can read it while relaying progress.
     */
    ProgressCallback progressCallback;
    /**
     * Set from cancel() on another thread.
     */
    private volatile boolean cancelled;
    private String tempKey;
    private String targetPath;
    /**
     * Volatile so that cancel(), on another thread, sees the connection opened by download().
     */
    private volatile HttpURLConnection connection;

    DecryptingFileDownloadTask(Command command, LCPrivateFile privateFile, String targetDir, String targetPath, LCCallback<String> callback, ProgressCallback progressCallback) {
        this.command = command;
        this.privateFile = privateFile;
        this.targetDir = targetDir;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // The key must exist before it can be recorded on the file, hence this order.
        this.tempKey = LCPrivateFileManager.registerTask(this);
        this.privateFile.cancelAndSetTask(this.tempKey);
        this.targetPath = targetPath;
    }

    @Override
    public void execute() {

        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                Pair<String, LCException> download = download();
                // download() returns null only on its cancel paths, and the flag is never cleared,
                // so this check must come first to avoid reading a null pair. A cancel that
                // surfaced as an IOException also ends here, so the callback hears nothing.
                if (isCancelled()) {
                    return;
                }
                if (download.second != null) {
                    deliver(callback, null, download.second, command);
                    return;
                }
                // The local path is set only on success, before the callback runs.
                privateFile.setLocalPath(download.first);
                deliver(callback, download.first, null, command);
            }
        });
    }

    @Override
    public void cancel() {
        // Disconnecting interrupts a blocked decrypt read on the pool thread, which still uses
        // the field.
        this.cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * 检查当前任务是否已经被取消
     */
    final boolean isCancelled() {
        return cancelled;
    }

    private Pair<String, LCException> download() {

        // This exit is outside the try and skips finally, so it unregisters the task itself.
        if (isCancelled()) {
            LCPrivateFileManager.unregisterTask(tempKey);
            return null;
        }

        InputStream entityReader = null;
        OutputStream outputWriter = null;
        File targetFile = null;
        InputStream errorReader = null;
        StringBuilder errorBuilder = null;
        String contentType = null;
        try {
            connection = (HttpURLConnection) new URL(command.getRequestUrl()).openConnection();
            // Connect and read each give up after 15000 ms, which surfaces as a timeout error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            //Set headers
            Map<String, String> headers = command.addHeaders(null);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Reading the status sends the request; a non-null error stream then signals an error
            // status, and its body becomes the API exception.
            connection.getResponseCode();
            errorReader = connection.getErrorStream();
            if (errorReader != null) {
                // API 调用出错, 构造异常返回
                int len = -1;
                // The error body is read in 1024-byte chunks, each decoded with the platform
                // default charset.
                byte[] buffer = new byte[1024];
                errorBuilder = new StringBuilder();
                while ((len = errorReader.read(buffer)) > 0) {
                    // Cancel exits inside the try still run finally, which disconnects and
                    // unregisters the task once more.
                    if (isCancelled()) {
                        LCPrivateFileManager.unregisterTask(tempKey);
                        return null;
                    }
                    errorBuilder.append(new String(buffer, 0, len));
                }
                if (isCancelled()) {
                    LCPrivateFileManager.unregisterTask(tempKey);
                    return null;
                }
                LCServerException e = LCExceptionHandler.apiError(errorBuilder.toString());
                // The status is read again so the exception carries the HTTP code, for example
                // 404.
                e.setHttpStatusCode(connection.getResponseCode());
                return new Pair<String, LCException>(null, e);
            }
            entityReader = connection.getInputStream();
            // Path precedence: targetPath, then targetDir (or, with none, the files directory)
            // plus the remote path.
            if (targetPath!=null) {
                targetFile = new File(targetPath);
            } else {
                File dir = targetDir == null ? LCPrivateFile.getFilesDirectory().getFile() : new File(targetDir);
                targetFile = new File(dir, privateFile.getRemotePath());
                File parent = targetFile.getParentFile();
                // Parent dirs are created under the folder, not for targetPath.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            // Passed to decryption as the total for progress; it is 0 when the header is missing.
            final int totalLength = connection.getHeaderFieldInt("Content-Length", 0);
            outputWriter = new FileOutputStream(targetFile);

            //解密文件
            LCCryptor.INSTANCE.decryptStream(entityReader, outputWriter, totalLength, new DecryptProgressCallback(this));
            // Read only after decryption has finished, and applied to the file after finally.
            contentType = connection.getHeaderField("Content-Type");

        } catch (SocketTimeoutException e) {
            // This clause must stay ahead of the IOException one, since SocketTimeoutException is
            // a subclass and would otherwise become a generic server error.
            return new Pair<String, LCException>(null, LCExceptionHandler.timeoutError());
        } catch (IOException e) {
            return new Pair<String, LCException>(null, new LCServerException(e));
        } finally {
            // finally runs on every exit from the try, whether success, error or cancel. It closes
            // the file stream and releases the connection each time, ignoring any close failure.
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Unregistering here means the manager keeps no finished or failed task.
            LCPrivateFileManager.unregisterTask(tempKey);
        }

        // A null or empty header leaves the file's current content type unchanged.
        if (!TextUtils.isEmpty(contentType)) {
            privateFile.setContentType(contentType);
        }

        // Only the success path reaches this line, so targetFile is set.
        return new Pair<String, LCException>(targetFile.getAbsolutePath(), null);
    }

}
