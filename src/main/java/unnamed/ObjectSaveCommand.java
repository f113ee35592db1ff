/*
 * Saves one object in two stages. execute casts the object to LCUser; when it is already saved,
 * execute goes straight to onDone, and otherwise it calls saveObject(object, callback) instead.
 * onDone validates the object and then sends the command, reporting only success or the parse
 * exception. The reply is not applied to the object.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.LCUser;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * 只负责保存对象
 */
class ObjectSaveCommand<T extends LCObject> extends CallbackTask {
    private LCObject object;
    private Command command;
    private LCCallback<T> callback;

    ObjectSaveCommand(LCObject object,Command command,LCCallback<T> callback){
        this.object=object;
        this.command=command;
        this.callback=callback;
    }

    @Override
    public void execute() {
        if(((LCUser)object).isSaved()){
            onDone();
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
            // Validation failures go straight to callback.internalDone, not deliver, so the
            // callback must be non-null here.
            callback.internalDone(null,lce);
            return;
        }
        requestObject(this.command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    command.parse(res);
                    deliver(callback,null,null,command);
                } catch (LCException e) {
                    deliver(callback,null,e,command);
                }
            }
        },this.callback);
    }
}
