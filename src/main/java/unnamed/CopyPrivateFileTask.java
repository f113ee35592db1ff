/*
 * Runs a copy command for private files and, once the reply parses, updates the target file from
 * the source and the command's result. It then signals success to the callback with no value. A
 * parse failure reaches the callback as the error instead. A null target means only the callback
 * is informed.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class CopyPrivateFileTask extends CallbackTask {

    private LCPrivateFile target;
    private LCPrivateFile source;
    private Command command;
    private LCCallback callback;

    CopyPrivateFileTask(LCPrivateFile fromFile, LCPrivateFile toFile, Command command, LCCallback callback) {
        this.source = fromFile;
        this.target = toFile;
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
                    // Runs only after parse succeeds, so a failed reply leaves the target
                    // untouched.
                    if (target != null) target.updateFromFile(source, command.getResult());
                    deliver(callback, null, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }

}
