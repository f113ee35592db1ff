/*
 * Runs a batch file operation and reports its completion through a JSONArray callback. The reply
 * must carry both is_all_completed and completed_paths. When everything completed, the callback
 * gets a null result. Otherwise it receives the completed paths together with a batch-failed
 * error, so the caller can tell which items went through.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchFileOpCommand extends CallbackTask {
    private Command command;
    private LCCallback<JSONArray> callback;
    private List<LCPrivateFile> files;
    private List<LCPrivateFile> otherFiles;

    BatchFileOpCommand(List<LCPrivateFile> files, List<LCPrivateFile> otherFiles,
                       Command command, LCCallback<JSONArray> callback) {
        this.command = command;
        this.callback = callback;
        this.files = files;
        this.otherFiles=otherFiles;
    }


    @Override
    public void execute() {

        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    command.parse(jsonObject);
                    boolean isAllOk=jsonObject.getBoolean("is_all_completed");
                    // This is read before the success check, so a reply missing completed_paths
                    // throws JSONException and becomes a parse error even when every item
                    // completed.
                    JSONArray completedPaths=jsonObject.getJSONArray("completed_paths");
                    if(isAllOk){
                        deliver(callback, null, null, command);
                        return;
                    }
                    deliver(callback,completedPaths,LCExceptionHandler.batchFailed(),command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                } catch (JSONException e) {
                    throw LCExceptionHandler.parseJsonError(e);
                }
            }
        },callback);
    }

}
