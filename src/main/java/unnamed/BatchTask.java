/*
 * Sends a batch command that expects a JSON array reply and walks its items. Subclasses can check
 * the item count, handle each successful item and handle the whole array. The response listener
 * first checks the size hook, then stops if no callback is set, then calls the item hook for every
 * element without an "error" key. If any element had one, the callback gets a batch failure and
 * the results hook is not called; otherwise the results hook receives the full array.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchTask extends CallbackTask {

    protected Command command;
    protected LCCallback callback;

    BatchTask(Command command, LCCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestArray(command, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                int size = jsonArray.length();
                // A size mismatch is thrown from the listener rather than delivered, and the check
                // runs before the null-callback check.
                if (!isBatchSizeValid(size)) {
                    throw LCExceptionHandler.batchResultSizeNotMatch();
                }
                if (callback == null) {
                    return;
                }
                // Error items are skipped but the loop goes on, so later good items still reach
                // onItem even when the batch ends up reported as failed.
                boolean hasErrorItem = false;
                for (int i = 0; i < size; ++i) {
                    try {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        if (jsonObj.has("error")) {
                            hasErrorItem = true;
                            continue;
                        }
                        onItem(i, jsonObj);
                    } catch (JSONException e) {
                        throw LCExceptionHandler.parseJsonError(e);
                    }
                }
                if (hasErrorItem) {
                    deliver(callback, null,
                            LCExceptionHandler.batchFailed(),
                            command);
                } else {
                    onResults(jsonArray);
                }
            }
        }, callback);
    }

    /**
     * The default accepts any count, zero included; with an empty array no item is handled and
     * onResults gets the empty array.
     */
    boolean isBatchSizeValid(int size) {
        return true;
    }

    void onItem(int index, JSONObject jsonObject) {
        // For sub class to override.
    }

    void onResults(JSONArray jsonArray) {
        // For sub class to override.
    }
}
