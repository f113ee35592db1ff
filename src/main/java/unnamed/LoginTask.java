/*
 * Sends a login command. When the result holds an encrypted "masterKey", it decrypts it with the
 * user's password and replaces it in the result with a key derived for local file use. The user is
 * then filled from the command's result and first result and delivered. A failed key step is only
 * logged, so the login still succeeds; a parse failure is delivered as the error.
 */
package unnamed;

import as.leap.AbstractUser;
import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCCryptor;
import as.leap.LCLog;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONObject;

class LoginTask<T extends AbstractUser> extends CallbackTask {

    private T user;
    private Command command;
    private LCCallback<T> callback;

    LoginTask(T user, Command command, LCCallback<T> callback) {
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
                    // The key is replaced inside command.getResult() itself, so withFields below
                    // sees the local-file key rather than the server's encrypted one.
                    if (command.getResult().has("masterKey")) {
                        try {
                            String encKey = command.getResult().getString("masterKey");
                            String decryptedMasterKey = LCCryptor.INSTANCE.decryptMasterKey(encKey, user.getPassword());
                            String localFileMasterKey = LCCryptor.INSTANCE.createLocalFileMasterKey(decryptedMasterKey);
                            command.getResult().put("masterKey", localFileMasterKey);
                        } catch (Exception e) {
                            LCLog.e("TaskLogin", "Master Key is not available");
                        }
                    }
                    // The user object that withFields returns is the one delivered, not
                    // necessarily the one passed in.
                    T currentUser = (T) user.withFields(command.getResult(), command.getFirstResult());
                    deliver(callback, currentUser, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }
}
