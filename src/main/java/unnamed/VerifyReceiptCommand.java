/*
 * Verifies a purchase receipt with the server and treats the reply as valid only when it carries
 * success set to true. A false or missing flag throws LCUndefinedException inside the try, so it
 * reaches the callback as an error, just like a parse failure.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCUndefinedException;
import com.android.volley.Response;

import org.json.JSONObject;

class VerifyReceiptCommand extends CallbackTask {

    private Command command;
    private LCCallback callback;

    VerifyReceiptCommand(Command command,LCCallback callback){
        this.command=command;
        this.callback=callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    command.parse(res);
                    if(res.has("success") && res.optBoolean("success")){
                        deliver(callback,null,null,command);
                    }else {
                        throw new LCUndefinedException();
                    }
                } catch (LCException e) {
                    deliver(callback,null,e,command);
                }
            }
        },this.callback);
    }
}
