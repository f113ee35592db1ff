/*
 * Fetches data as a raw string and hands the caller whatever shape it decodes to. The text is
 * tried first as a JSON object, which is also parsed into the command; if that fails, it is tried
 * as a JSON array. In both cases JsonDecoder converts it. When the decoder returns null, the raw
 * JSONObject or JSONArray itself is delivered, unchecked-cast to T.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ObjectFetchCommand<T> extends CallbackTask {
    private Command command;
    private LCCallback<T> callback;
    ObjectFetchCommand(Command command, LCCallback<T> callback){
        this.command=command;
        this.callback=callback;
    }

    @Override
    public void execute() {
        requestString(this.command,new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                try {
                    JSONObject json=new JSONObject(res);
                    command.parse(json);
                    Object obj= JsonDecoder.getInstance().decode(json);
                    if(obj==null){
                        deliver(callback, (T) json, null, command);
                    }else {
                        deliver(callback, (T) obj, null, command);
                    }
                }catch (JSONException jsonException){
                    try {
                        JSONArray array=new JSONArray(res);
                        Object obj=JsonDecoder.getInstance().decode(array);
                        if(obj==null){
                            deliver(callback, (T) array, null, command);
                        }else {
                            deliver(callback, (T) obj, null, command);
                        }
                    } catch (JSONException e) {
                        deliver(callback, null, new LCException(e), command);
                    }
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        },this.callback);

    }
}
