/*
 * Fetches a private file's details: the reply is parsed into the command, then the same raw JSON
 * is read into the file's directory contents, and the updated file is delivered. A parse error
 * reaches the callback instead, with no value.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class FetchPrivateFileTask extends CallbackTask {

    private Command command;
    private LCCallback callback;
    private LCPrivateFile file;

    FetchPrivateFileTask(LCPrivateFile file, Command command, LCCallback callback) {
        this.file = file;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    command.parse(jsonResponse);
                    // Reads from the raw response rather than from command.getResult(), and only
                    // after parse has succeeded.
                    file.parseDirectoryContents(jsonResponse);
                    deliver(callback, file, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }
}
