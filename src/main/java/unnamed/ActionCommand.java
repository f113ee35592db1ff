/*
 * Runs a command whose reply yields no value for the caller. The JSON reply is parsed into the
 * command, and the callback then gets a null result on success.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class ActionCommand extends CallbackTask {
    private Command command;
    private LCCallback callback;

    ActionCommand(Command command,LCCallback callback){
        this.command=command;
        this.callback=callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    // An LCException from parse is handed to the callback as the error instead of
                    // escaping the Volley listener.
                    command.parse(res);
                    deliver(callback,null,null,command);
                } catch (LCException e) {
                    deliver(callback,null,e,command);
                }
            }
        },this.callback);
    }
}
