/*
 * Sends a batch delete of private files and marks the local LCPrivateFile objects deleted to match
 * the server's reply. When is_all_deleted is true, every file in the list is marked and the
 * callback succeeds. Otherwise only files whose slash-prefixed remote path appears in
 * deleted_paths are marked, and the callback gets a batch-failed error even if some files were
 * removed. A malformed reply is rethrown as a parse error rather than delivered.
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

class BatchDeleteCommand extends CallbackTask {

    private Command command;
    private LCCallback<Integer> callback;
    /**
     * These are the files sent in the batch; each is matched against the server's paths by
     * getRemotePathWithSlash.
     */
    private List<LCPrivateFile> files;

    BatchDeleteCommand(List<LCPrivateFile> filesWithMetaData, Command command, LCCallback<Integer> callback){
        this.command=command;
        this.callback=callback;
        this.files=filesWithMetaData;
    }
    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    command.parse(jsonObject);
                    if(jsonObject.getBoolean("is_all_deleted")){
                        for(LCPrivateFile file:files){
                            file.markDeleted(new JSONObject());
                        }
                        deliver(callback, null, null, command);
                        return;
                    }
                    JSONArray deletedPaths=jsonObject.getJSONArray("deleted_paths");
                    //TODO loop 优化
                    int size=deletedPaths.length();
                    // On partial success, files /a and /b with deleted_paths ["/a"] mark only /a
                    // deleted, and the callback still reports failure.
                    for(int i=0;i<size;i++){
                        Object deletedPath=deletedPaths.get(i);
                        if(deletedPath instanceof String){
                            if(deletedPath!=null){
                                for (LCPrivateFile file:files){
                                    if(deletedPath.equals(file.getRemotePathWithSlash())){
                                        file.markDeleted(new JSONObject());
                                    }
                                }
                            }
                        }
                    }
                    LCException exception= LCExceptionHandler.batchFailed();
                    deliver(callback, null, exception, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                } catch (JSONException e) {
                    throw LCExceptionHandler.parseJsonError(e);
                }
            }
        },callback);
    }
}
