/*
 * Downloads a private file over HttpURLConnection on a fixed pool of three threads. It copies the
 * body unchanged into a local file while posting percentage progress to the UI thread, then
 * delivers the absolute path or an LCException to the callback. The constructor registers the task
 * with LCPrivateFileManager and records the key on the file, and download() unregisters it on the
 * way out. cancel() may be called from any thread: it sets the volatile flag and disconnects,
 * after which the worker stops without delivering a result. On success, the file's local path and
 * any sent content type are stored on it.
 */
package unnamed;

import android.util.Pair;
import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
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

/**
 * 下载文件的异步任务
 */
class FileDownloadTask extends CallbackTask {

    /**
     * Static, so every instance of this class shares three worker threads, and further downloads
     * queue behind them.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private LCPrivateFile privateFile;
    private Command command;
    private String targetDir;
    private LCCallback<String> callback;
    private ProgressCallback progressCallback;
    /**
     * Written by cancel() and read on the pool thread.
     */
    private volatile boolean cancelled;
    private String tempKey;
    private String targetPath;
    /**
     * Volatile so that cancel() on another thread sees the connection that download() opened.
     */
    private volatile HttpURLConnection connection;

    FileDownloadTask(Command command, LCPrivateFile privateFile, String targetDir, String targetPath, LCCallback<String> callback, ProgressCallback progress) {
        this.command = command;
        this.privateFile = privateFile;
        this.targetDir = targetDir;
        this.callback = callback;
        this.progressCallback = progress;
        // The key is needed before the file can record it, which fixes the order of these two
        // lines.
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
                // download() returns null only when cancelled, and cancelled is never reset, so
                // testing the flag first keeps the null pair from being read. An IOException
                // caused by cancel's disconnect also stops here, so no error is delivered.
                if (isCancelled()) {
                    return;
                }
                if (download.second != null) {
                    deliver(callback, null, download.second, command);
                    return;
                }
                // The local path is stored only on success, before the callback is told.
                privateFile.setLocalPath(download.first);
                deliver(callback, download.first, null, command);
            }
        });
    }

    @Override
    public void cancel() {
        // Disconnecting aborts a blocking read on the pool thread, which then usually ends in
        // IOException; the field stays set, as the pool thread still uses it.
        this.cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * 检查当前任务是否已经被取消
     */
    private boolean isCancelled() {
        return cancelled;
    }

    private Pair<String, LCException> download() {

        // This early exit is outside the try and skips finally, so it unregisters the task itself.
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
            // Connect and read each time out after 15000 ms, which is reported through
            // timeoutError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            //Set headers
            Map<String, String> headers = command.addHeaders(null);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Reading the status sends the request; a non-null error stream then means the server
            // answered with an error status, and its body is parsed as an API error.
            connection.getResponseCode();
            errorReader = connection.getErrorStream();
            if (errorReader != null) { // API 调用出错, 构造异常返回
                int len = -1;
                // The error body is read in 1024-byte chunks, each decoded with the platform
                // default charset.
                byte[] buffer = new byte[1024];
                errorBuilder = new StringBuilder();
                while ((len = errorReader.read(buffer)) > 0) {
                    // Returning inside the try still runs finally, so the connection is released
                    // and the task unregistered.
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
                // The status code is read again so the exception carries it, for example 403.
                e.setHttpStatusCode(connection.getResponseCode());
                return new Pair<String, LCException>(null, e);
            }
            entityReader = connection.getInputStream();
            // Path precedence: explicit targetPath, then targetDir (or, with none, the files
            // directory) plus the remote path.
            if (targetPath != null) {
                targetFile = new File(targetPath);
            } else {
                File dir = targetDir == null ? LCPrivateFile.getFilesDirectory().getFile() : new File(targetDir);
                targetFile = new File(dir, privateFile.getRemotePath());
                File parent = targetFile.getParentFile();
                // Parent dirs are created under the folder; targetPath must already have an
                // existing parent.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            // This is 0 when the header is absent, and in that case no progress is reported.
            final int totalLength = connection.getHeaderFieldInt("Content-Length", 0);
            outputWriter = new FileOutputStream(targetFile);

            int count = -1;
            // A fixed-size copy buffer; each read fills at most this many bytes.
            final byte[] buffer = new byte[0x1002];
            long readLength = 0;

            // The loop ends when read returns -1 at end of stream.
            while ((count = entityReader.read(buffer)) > 0) {
                if (isCancelled()) {
                    // The body stream is closed before leaving; finally then closes the file,
                    // disconnects and unregisters the task.
                    entityReader.close();
                    return null;
                }
                readLength += count;
                if (totalLength > 0 && progressCallback != null) {
                    // Float arithmetic truncated to int: 512 of 2048 bytes gives 512*100/2048 =
                    // 25.
                    final int progress = (int) ((readLength * 100.0f) / totalLength);
                    // Posted to the UI handler, so progressCallback always runs on that thread,
                    // never on the pool thread.
                    ThreadDispatcher.uiHandler.post(new Runnable() {
                        public void run() {
                            progressCallback.internalDone(progress, null);
                        }
                    });
                }
                // A chunk's progress is posted before the chunk is written.
                outputWriter.write(buffer, 0, count);
            }
            // Read only once the whole body is copied, and applied to the file after finally.
            contentType = connection.getHeaderField("Content-Type");

        } catch (SocketTimeoutException e) {
            // This clause must stay before the IOException one, since SocketTimeoutException is a
            // subclass and would otherwise be wrapped as a generic server error.
            return new Pair<String, LCException>(null, LCExceptionHandler.timeoutError());
        } catch (IOException e) {
            return new Pair<String, LCException>(null, new LCServerException(e));
        } finally {
            // Runs on every exit from the try: the file stream is closed, with close failures
            // ignored, and the connection is released.
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            LCPrivateFileManager.unregisterTask(tempKey);
        }

        // A null or empty header leaves the file's existing content type as it was.
        if (!TextUtils.isEmpty(contentType)) {
            privateFile.setContentType(contentType);
        }

        // Only the success path reaches this line, so targetFile is non-null.
        return new Pair<String, LCException>(targetFile.getAbsolutePath(), null);
    }

}
