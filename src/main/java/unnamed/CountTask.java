/*
 * Sends a count request and delivers the integer found under "total" in the raw response.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class CountTask extends CallbackTask {

    private Command command;
    private LCCallback<Integer> callback;

    CountTask(Command command, LCCallback<Integer> callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // Called for its check only: an error payload throws LCException, which is
                    // delivered instead of a count.
                    command.parse(json);
                    // optInt yields 0 when "total" is missing or not numeric, so an absent field
                    // reads as a count of zero.
                    int total = json.optInt("total");
                    deliver(callback, total, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }
}
