/*
 * Sends a delete through requestVoid, so no reply body is parsed. Any successful response becomes
 * a null-result success, and the same callback is also passed to requestVoid.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import com.android.volley.Response;

class DeleteCommand extends CallbackTask {

    private Command command;
    private LCCallback<Integer> callback;
    DeleteCommand(Command command,LCCallback<Integer> callback){
        this.command=command;
        this.callback=callback;
    }
    @Override
    public void execute() {
        requestVoid(this.command, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                deliver(callback,null,null,command);
            }
        },callback);
    }
}
