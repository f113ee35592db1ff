/*
 * Sends a logout command and, once the reply parses, updates the user's logged-in flag and signals
 * completion with no value. A parse failure goes to the callback as the error instead.
 */
package unnamed;

import as.leap.AbstractUser;
import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class LogOutTask extends CallbackTask {

    AbstractUser user;
    private Command command;
    private LCCallback callback;

    LogOutTask(AbstractUser user, Command command, LCCallback callback) {
        this.user = user;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        requestObject(command, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    command.parse(jsonObject);
                    // The flag is not set if parse throws, so a failed logout leaves the
                    // user logged in.
                    user.setLoggedIn(true);
                    // Success carries no value; only the command is passed along with it.
                    deliver(callback, null, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }
}
