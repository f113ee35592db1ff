/*
 * Runs a search query command and delivers the objects found under "hits" in the parsed result.
 * The LCESQuery learns the outcome through applyJson: it gets the raw response on success, or null
 * on failure when cache is set. Each hit's "doc" object is decoded with the query's join class
 * names. Parse errors, a missing or empty hits array, and network failures all reach the callback
 * as an LCException.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCESQuery;
import as.leap.LCLog;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query task is a task for running a query.
 */
class QueryTask<T extends LCObject> extends CallbackTask {
    private static final String TAG = QueryTask.class.getName();
    private LCESQuery<T> query;
    private Command command;
    private LCCallback<List<T>> callback;

    /**
     * Create a new task to run a query.
     */
    QueryTask(LCESQuery<T> query, Command command, LCCallback<List<T>> callback) {
        this.query = query;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // execute always passes cache as true, so every failure resets the query with null.
        runQuery(this.query, this.callback, command, true);
    }

    /**
     * Parse JSONArray result of query and return list of found objects.
     */
    private List<T> parseResults(LCESQuery<T> query, JSONArray json) throws JSONException {
        // Returns null for a null array; runQuery never calls it with one, because it reports
        // empty hits as not found first.
        if (json == null) {
            LCLog.internal.log(TAG, "no result found in response");
            return null;
        }

        List<T> list = new ArrayList<T>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            JSONObject dataJson = json.getJSONObject(i);
            // Only the "doc" member of each hit is decoded. A hit without it throws JSONException,
            // which runQuery delivers wrapped in an LCException.
            LCObject obj = LCObject.fromJson(dataJson.getJSONObject("doc"), query.joinClassNames(), true);
            list.add((T) obj);
        }
        return list;
    }

    /**
     * Build ES query request and fetch data.
     */
    private void runQuery(final LCESQuery<T> query, final LCCallback<List<T>> callback,
                          final Command command, final boolean cache) {
        request(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    command.parse(json);
                } catch (LCException e) {
                    // On a parse failure, the query is reset with null before the error is
                    // delivered.
                    if (cache) {
                        query.applyJson(null);
                    }
                    deliver(callback, null, e, QueryTask.this.command);
                    return;
                }
                // Applied whatever the cache flag and before the null-callback check, so the query
                // is updated even when no callback listens.
                query.applyJson(json);

                //fire callback
                if (callback == null) {
                    return;
                }
                try {
                    JSONArray array = command.getResult().optJSONArray("hits");
                    // No hits means not found, rather than an empty list.
                    if (array == null || array.length() == 0) {
                        throw LCExceptionHandler.notFound();
                    }
                    List<T> list = parseResults(query, array);
                    deliver(callback, list, null, QueryTask.this.command);
                } catch (JSONException e) {
                    deliver(callback, null, new LCException(e), QueryTask.this.command);
                } catch (LCException e) {
                    // Uses the task's own callback, the same object execute passed in as the
                    // parameter.
                    deliver(QueryTask.this.callback, null, e, QueryTask.this.command);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure resets the query the same way a parse failure does, then
                // reports the VolleyError.
                if (cache) {
                    query.applyJson(null);
                }
                fail(QueryTask.this.command, QueryTask.this.callback, error);
            }
        });
    }
}
