/*
 * Requests file usage information and delivers a pair read from the raw reply after the command
 * parses it. The pair holds the file count from "fileNum" and the size limit in bytes from
 * "fileCap".
 */
package unnamed;

import android.util.Pair;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class FileInfoTask extends CallbackTask {
    private Command command;
    private LCCallback<Pair<Integer, Long>> callback;

    FileInfoTask(Command command, LCCallback<Pair<Integer, Long>> callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    command.parse(jsonObject);
                    // optInt and optLong return 0 when a key is missing or cannot be read as a
                    // number, so absent fields arrive as 0 rather than as an error.
                    int num = jsonObject.optInt("fileNum");
                    long sizeLimitBytes = jsonObject.optLong("fileCap");
                    deliver(callback, new Pair<Integer, Long>(num, sizeLimitBytes), null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }
}
