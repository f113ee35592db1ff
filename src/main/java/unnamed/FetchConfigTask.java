/*
 * Sends the command as a request for a JSON array and hands the built config, or the error, to the
 * callback. The config is built inside the response listener, so a RuntimeException from the
 * LCCloudConfig constructor is wrapped in an LCException and delivered rather than thrown.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCCloudConfig;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONArray;

/**
 * Fetches the cloud config: the reply is an array of {"name", "defaultValue"} entries.
 */
class FetchConfigTask extends CallbackTask {

    private Command command;
    private LCCallback<LCCloudConfig> callback;

    FetchConfigTask(Command command, LCCallback<LCCloudConfig> callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestArray(command, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                LCCloudConfig config;
                try {
                    config = new LCCloudConfig(jsonArray);
                } catch (RuntimeException e) {
                    deliver(callback, null, new LCException(e), command);
                    // Returning here keeps the callback from also getting the success delivery
                    // below.
                    return;
                }
                deliver(callback, config, null, command);
            }
        }, callback);
    }
}
