/*
 * Uploads an in-memory LCFile as a PUT through Source on a shared pool thread and updates the file
 * from the JSON reply. The constructor registers the task with LCFileManager and stores the tag on
 * the file. upload unregisters it on every exit, and the progress callback also unregisters it
 * when it sees cancellation. cancel sets a volatile flag that the worker checks before starting
 * and after finishing, so a cancelled task delivers nothing; otherwise the callback gets null or
 * the mapped exception.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCFile;
import as.leap.LCFileManager;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;
import as.leap.utils.Source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;
import org.json.JSONObject;

class UploadFileTask extends CallbackTask {

    private LCFile file;
    private int timeout;
    private Command command;
    private LCCallback<JSONObject> callback;
    /**
     * Package-visible so that UploadFileProgressCallback can unregister it.
     */
    String tag;
    private volatile boolean cancelled;
    ProgressCallback progressCallback;
    private HttpPut request;
    private HttpClient client;

    UploadFileTask(LCFile file, int timeout, Command command, LCCallback<JSONObject> callback,
                          ProgressCallback progressCallback) {
        this.file = file;
        this.timeout = timeout;
        this.command = command;
        this.callback = callback;
        this.progressCallback = progressCallback;
        tag = LCFileManager.registerTask(this);
        this.file.setTaskId(tag);
    }

    /**
     * Shared by all instances: at most three uploads run at once, and the rest queue.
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
        if (request != null) {
            request.abort();
            request = null;
        }
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    final boolean isCancelled() {
        return cancelled;
    }

    private LCException upload() {
        // This early exit unregisters by itself, because the try and its finally are never
        // entered.
        if (isCancelled()) {
            LCFileManager.unregisterTask(tag);
            return null;
        }

        LCException lastEx = null;
        try {
            String contentType = file.getContentType();
            // A timeout of 0 or less becomes 15000 ms, applied to both connect and read.
            int timeout = 0 >= this.timeout ? 15000 : this.timeout;
            // The body comes from file.getData() wrapped in a ByteArrayInputStream, so the whole
            // file is held in memory during the upload.
            byte[] body = Source.fromURL(command.getRequestUrl())
                    .method("PUT")
                    .headers(command.addHeaders(null))
                    .contentType(contentType)
                    .connectTimeout(timeout)
                    .readTimeout(timeout)
                    .upload(new ByteArrayInputStream(file.getData()),
                            new UploadFileProgressCallback(this));

            // A null reply is turned into a server error rather than failing later as a
            // JSONException.
            if (body == null) throw new LCServerException("response is null");

            // new String(byte[]) decodes with the platform default charset.
            JSONObject jsonResponse = new JSONObject(new String(body));
            command.parse(jsonResponse);
            file.updateFromJson(command.getResult());
            // The return still runs the finally block, so the tag is unregistered on success too.
            return null;
        } catch (JSONException e) {
            lastEx = new LCServerException(e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException must be caught before IOException, which it extends.
            lastEx = LCExceptionHandler.timeoutError();
        } catch (IOException e) {
            lastEx = new LCServerException(e);
        } catch (LCException e) {
            // An error the command recorded while parsing is returned in place of the exception
            // that was thrown.
            if (command.getError() != null) {
                lastEx = command.getError();
            } else {
                lastEx = e;
            }
        } finally {
            LCFileManager.unregisterTask(tag);
        }
        return lastEx;
    }

}
