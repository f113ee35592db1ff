/*
 * Encrypts a local private file and streams it as an HTTP PUT to the command's URL on a shared
 * pool thread, then parses the JSON reply into the command and the file. The constructor registers
 * the task with LCPrivateFileManager and hands the tag to the file; every exit from
 * encryptAndUpload unregisters that tag. The cancelled flag and the open connection are shared
 * between the pool thread and cancel: cancel sets the flag and disconnects, and the worker checks
 * the flag at each stage. Once the flag is set, the worker returns null and delivers nothing.
 * Otherwise the callback receives null on success or the exception the upload produced.
 */
package unnamed;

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
import org.cryptonode.jncryptor.CryptorException;
import as.leap.utils.Md5;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class EncryptedUploadTask extends CallbackTask {

    private LCPrivateFile file;
    private int timeout;
    private Command command;
    private LCCallback<JSONObject> callback;
    private String tag;
    /**
     * Written by cancel and read by the pool thread; volatile makes the write visible to the
     * worker.
     */
    private volatile boolean cancelled;
    ProgressCallback progressCallback;
    /**
     * Volatile so that cancel sees the connection the worker opened and can disconnect it
     * mid-transfer.
     */
    private volatile HttpURLConnection connection;


    EncryptedUploadTask(LCPrivateFile file, int timeout, Command command, LCCallback<JSONObject> callback,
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
     * One pool is shared by all instances of this class: at most three encrypted uploads run at
     * once, and the rest queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LCException e = encryptAndUpload();
                // A cancelled task delivers nothing, not even an error.
                if (isCancelled()) return;
                deliver(callback, null, e, command);
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
        // The field stays set: the pool thread still uses it.
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }

    }

    final boolean isCancelled() {
        return cancelled;
    }

    private LCException encryptAndUpload() {
        // This early exit unregisters by itself, since the finally block below is not reached from
        // here.
        if (isCancelled()) {
            LCPrivateFileManager.unregisterTask(tag);
            return null;
        }

        FileInputStream fis = null;
        FileInputStream fisForMd5 = null;
        OutputStream out = null;
        LCException lastEx = null;
        try {
            // A zero or negative timeout falls back to 15000 ms, used for both connect and read.
            int timeout = this.timeout > 0 ? this.timeout : 15000;
            String uploadUrl = command.getRequestUrl();
            String hash;
            // A stored hash avoids reading the file twice; otherwise the MD5 comes from a separate
            // stream that the finally block closes.
            if (!TextUtils.isEmpty(file.getHash())) {
                hash = file.getHash();
            } else {
                fisForMd5 = new FileInputStream(file.getLocalPath());
                hash = Md5.encode(fisForMd5);
            }

            // The hash is appended with "&", so the command's URL is expected to carry a query
            // string already.
            URL url = new URL(uploadUrl + "&hash=" + hash);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            // Command headers go on first, then Content-Type, so the file's resolved type replaces
            // any header of the same name.
            Map<String, String> headers = command.addHeaders(null);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Content-Type", file.resolveContentType());

            fis = new FileInputStream(file.getLocalPath());
            out = connection.getOutputStream();
            // Encryption writes straight into the request body; the progress callback is consulted
            // as it goes and returns false once the task is cancelled.
            LCCryptor.INSTANCE.encryptStream(fis, out, new EncryptedUploadProgressCallback(this));
            out.flush();
            out.close();
            // Early returns still pass through finally, which disconnects and unregisters the tag.
            if (isCancelled()) return null;

            boolean error;
            // Reading the status gets the reply; a non-null error stream then marks an HTTP error,
            // and its body becomes an API error carrying the status code.
            connection.getResponseCode();
            InputStream is = connection.getErrorStream();
            if (is == null) {
                is = connection.getInputStream();
                error = false;
            } else {
                error = true;
            }

            int length = -1;
            // The bytes are collected and decoded once, so a multibyte character split at the
            // 1024 byte edge stays whole.
            byte[] response = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            // Cancellation is checked after each chunk, so a cancel during a long reply stops
            // reading early.
            while ((length = is.read(response)) > 0) {
                if (isCancelled()) return null;
                sb.write(response, 0, length);
            }
            if (isCancelled()) return null;
            if (error) {
                // The error body becomes the returned exception, and the file is neither parsed
                // into nor updated.
                LCServerException httpException = LCExceptionHandler.apiError(sb.toString());
                httpException.setHttpStatusCode(connection.getResponseCode());
                return httpException;
            }
            JSONObject jsonResponse = new JSONObject(sb.toString());
            command.parse(jsonResponse);
            // The hash is stored only after a successful parse, so a later upload of the same file
            // can reuse it.
            file.setHash(hash);
            file.updateFromJson(command.getResult());

        } catch (JSONException e) {
            lastEx = new LCServerException(e);
        } catch (SocketTimeoutException e) {
            lastEx = LCExceptionHandler.timeoutError();
        } catch (IOException e) {
            lastEx = new LCServerException(e);
        } catch (CryptorException e) {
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
            // Disconnect runs on every exit, including after cancel has already disconnected.
            if (connection != null) connection.disconnect();
            LCPrivateFileManager.unregisterTask(tag);
        }
        // Null means the upload succeeded.
        return lastEx;
    }


}
