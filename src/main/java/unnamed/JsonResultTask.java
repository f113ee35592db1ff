/*
 * Sends a command and delivers the whole raw JSON response to the callback once the command's
 * parse accepts it; otherwise it delivers the LCException.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class JsonResultTask extends CallbackTask {

    private Command command;
    private LCCallback<JSONObject> callback;

    /**
     * Create a new task that delivers the raw JSON response.
     */
    JsonResultTask(Command command, LCCallback<JSONObject> callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // Parsing serves only as validation. Its LCException goes to the callback, and
                    // the json passed on is the unparsed response, not command.getResult().
                    command.parse(json);
                    deliver(callback, json, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);

    }
}
