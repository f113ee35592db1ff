/*
 * Fetches a private file's info. The reply is parsed into the command, its result is passed to the
 * file's parseSharedInfo, and the callback gets a null result or an LCException raised while
 * handling the reply.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class FileInfoCommand extends CallbackTask {
    private Command command;
    private LCCallback callback;
    private LCPrivateFile file;
    FileInfoCommand(LCPrivateFile file, Command command, LCCallback callback){
        this.file=file;
        this.command=command;
        this.callback=callback;
    }
    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    command.parse(response);
                    // This runs only after parse succeeds, so a failed reply never touches the
                    // file object.
                    file.parseSharedInfo(command.getResult());
                    deliver(callback,null,null,command);
                } catch (LCException e) {
                    deliver(callback,null,e,command);
                }
            }
        },callback);
    }
}
