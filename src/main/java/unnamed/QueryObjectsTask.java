/*
 * Runs a query command and turns each element of the "results" array in the parsed result into an
 * object of the given class. It delivers the resulting list, or an LCException, to the callback.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryObjectsTask<T extends LCObject> extends CallbackTask {

    private Command command;
    private LCCallback<List<T>> callback;
    private String className;

    QueryObjectsTask(String className, Command command, LCCallback<List<T>> callback) {
        this.className = className;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    command.parse(json);
                    // The array is taken from command.getResult(), the parsed payload, not from
                    // the raw json.
                    JSONArray result = command.getResult().optJSONArray("results");
                    // A missing or empty array is reported as not found, so a successful delivery
                    // always holds at least one object.
                    if (result == null || result.length() == 0) {
                        throw LCExceptionHandler.notFound();
                    }
                    List<T> objects = parseObjects(result);
                    deliver(callback, objects, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }

    /**
     * Parse JSON to LCObject.
     */
    private List<T> parseObjects(JSONArray json) throws LCException {
        // execute has already rejected null, but this check keeps the method's own contract when
        // called otherwise.
        if (json == null) {
            throw LCExceptionHandler.notFound();
        }

        List<T> list = new ArrayList<T>();
        int length = json.length();
        try {
            for (int i = 0; i < length; i++) {
                // A null or non-object element throws JSONException, which fails the whole list.
                JSONObject pairJson = json.getJSONObject(i);
                // Each element becomes a new instance of className, filled by loadFromJson. The
                // cast to T is unchecked, so className must match T.
                T obj = (T) LCObject.create(className);
                obj.loadFromJson(pairJson);
                list.add(obj);
            }
        } catch (JSONException e) {
            throw LCExceptionHandler.parseJsonError(e);
        }
        return list;
    }
}
