/*
 * Registers a user and fills the AbstractUser from the reply. After parsing, when LCCryptor holds
 * a master key, a key derived from it through createLocalFileMasterKey is added to the result
 * under masterKey. fillFromJson then applies that result and the command's first result to the
 * user.
 */
package unnamed;

import as.leap.AbstractUser;
import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCCryptor;
import as.leap.exception.LCException;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterPassportCommand extends CallbackTask {
    private AbstractUser user;
    private Command command;
    private LCCallback callback;

    RegisterPassportCommand(AbstractUser user, Command command, LCCallback callback){
        this.user=user;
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
                    JSONObject result=command.getResult();
                    if(LCCryptor.INSTANCE.hasMasterKey()){
                        String masterKey=LCCryptor.INSTANCE.getMasterKey();
                        result.put("masterKey", LCCryptor.INSTANCE.createLocalFileMasterKey(masterKey));
                    }
                    user.fillFromJson(result,command.getFirstResult());
                    deliver(callback, null, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                } catch (JSONException e) {
                    // A JSONException, such as one from result.put, is rethrown unchecked, so it
                    // escapes the listener instead of reaching the callback.
                    throw new RuntimeException(e);
                }
            }
        },this.callback);
    }
}
