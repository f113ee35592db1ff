/*
 * Generic task for a command answered with one JSON object. The reply is parsed into the command,
 * and the raw object is then handed to onResult, which subclasses override to build and deliver
 * their result. Any LCException from parsing or from onResult is delivered to the callback as the
 * error.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class ObjectRequestTask extends CallbackTask {

    protected Command command;
    protected LCCallback callback;

    ObjectRequestTask(Command command, LCCallback callback) {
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
                    onResult(jsonObject);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }

    /**
     * The default does nothing, so without an override the callback is never called on success.
     */
    protected void onResult(JSONObject jsonObject) throws LCException {
        // Let subclass override it.
    }
}
