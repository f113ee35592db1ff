/*
 * Saves an object and then updates it from the server reply. For an LCUser that is already saved,
 * execute skips to onDone; any other object, including null, goes through saveObject. onDone
 * validates, sends the command with its own listeners, and on success applies the parsed result
 * and first result to the object via handleSaveResult. On a parse failure or network error, the
 * object records the error with setError before the callback is told.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.LCUser;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * 保存对象并且更新对象
 */
class UpdateObjectCommand extends CallbackTask {
    private LCObject object;
    private Command command;
    private LCCallback callback;
    UpdateObjectCommand(LCObject object,Command command,LCCallback callback){
        this.object=object;
        this.command=command;
        this.callback=callback;
    }

    /**
     * Without an object, validation and result handling are skipped, and only the callback learns
     * the outcome.
     */
    UpdateObjectCommand(Command command,LCCallback callback){
        this.command=command;
        this.callback=callback;
    }

    @Override
    public void execute() {
        if(object !=null && object instanceof LCUser){
            if(((LCUser)object).isSaved()){
                onDone();
            }else {
                saveObject(object,callback);
            }
        }else {
            saveObject(object,callback);
        }
    }

    private void validateObject() throws LCException {
        if (object == null) return;
        object.validate();
    }

    @Override
    protected void onDone() {
        try{
            validateObject();
        }catch (LCException lce){
            // internalDone is called directly, so a validation failure needs a non-null callback.
            callback.internalDone(null,lce);
            return;
        }
        request(this.command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    command.parse(jsonObject);
                    if (UpdateObjectCommand.this.object != null){
                        UpdateObjectCommand.this.object.handleSaveResult(command.getResult(), command.getFirstResult());
                    }
                    deliver(callback,null,null,command);
                } catch (LCException e) {
                    if(UpdateObjectCommand.this.object!=null)
                        UpdateObjectCommand.this.object.setError(e);
                    deliver(callback,null,e,command);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The object stores the Volley error converted by LCExceptionHandler, while fail
                // receives the raw Volley error together with the command and callback.
                if (UpdateObjectCommand.this.object != null)
                    UpdateObjectCommand.this.object.setError(LCExceptionHandler.volleyError(volleyError));
                fail(command, callback, volleyError);
            }
        });
    }
}
