/*
 * Callback for a batch file move that passes the JSONArray result and any error straight to done.
 */
package as.leap;

import as.leap.exception.LCException;

import org.json.JSONArray;

public abstract class BatchMoveFileCallback extends LCCallback<JSONArray> {
    @Override
    public final void internalDone(JSONArray jsonArray, LCException e) {
        done(jsonArray,e);
    }
    public abstract void done(JSONArray jsonArray,LCException e);
}
