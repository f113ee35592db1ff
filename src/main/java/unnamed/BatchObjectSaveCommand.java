/*
 * Saves several LCObjects in one batch request. execute calls saveObject with no single object,
 * and onDone validates every object before sending the batch. Each array entry of the reply is
 * paired by index with its object and with the per-object operation map held in
 * command.getResults(). Entries with an error key leave their object untouched; the rest are
 * applied through handleSaveResult.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchObjectSaveCommand extends CallbackTask {
    private List<? extends LCObject> objects;
    private Command command;
    private LCCallback callback;
    BatchObjectSaveCommand(List<? extends LCObject> objects, Command command, LCCallback callback){
        this.objects=objects;
        this.command=command;
        this.callback=callback;
    }
    @Override
    public void execute() {
        saveObject(null, callback);
    }

    /**
     * A null list counts as valid. The first object whose validate throws stops the loop, and its
     * exception is delivered before any request is sent.
     */
    private void validateObjects() throws LCException {
        if (objects == null) return;
        for (LCObject obj : objects)
            obj.validate();
    }

    @Override
    protected void onDone() {
        try{
            validateObjects();
        }catch (LCException ex){
            deliver(callback, null, ex, command);
            return;
        }
        requestArray(this.command,new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray res) {
                try {
                    List<Map<String,ObjectValue>> commands= (List<Map<String,ObjectValue>>)
                            command.getResults();
                    boolean error=false;
                    int resultSize=res.length();
                    // Results are matched to objects by position, so a count mismatch is raised as
                    // an exception instead of risking a wrong pairing.
                    if(resultSize!=BatchObjectSaveCommand.this.objects.size()){
                        throw LCExceptionHandler.batchResultSizeNotMatch();
                    }
                    for( int i=0;i<resultSize;i++){
                        LCObject object= objects.get(i);
                        JSONObject itemRes=res.getJSONObject(i);
                        if(itemRes.has("error")){
                            error=true;
                        }else{
                            object.handleSaveResult(itemRes, commands.get(i));
                        }
                    }
                    // Successful entries are applied even with no callback. With a callback, any
                    // single error entry turns the whole batch into a batch-failed error.
                    if(callback==null) return;
                    if(error){
                        deliver(callback,null,LCExceptionHandler.batchFailed(),command);
                    }else {
                        deliver(callback,null,null,command);
                    }
                } catch (JSONException e) {
                    throw LCExceptionHandler.parseJsonError(e);
                }
            }
        },this.callback);
    }
}
