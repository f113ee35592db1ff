/*
 * Describes one user-account request, such as sign-up, login, fetching the current user by session
 * token, password reset, email verification, update, delete, query, password check, username
 * validation or password change. The constructor runs checkState, so invalid input fails before
 * anything is sent. getRequestUrl, getRequestMethod, getRequestBody and addHeaders then derive the
 * HTTP request from the operation, and submit picks the task that executes it. Sign-up and
 * password change also drive the shared LCCryptor master key, whose state outlives the command.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCCryptor;
import as.leap.LCInstallation;
import as.leap.LCLog;
import as.leap.LCObject;
import as.leap.LCUser;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import org.cryptonode.jncryptor.CryptorException;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommand extends Command {
    private static final String TAG = UserCommand.class.getName();
    /**
     * Set by the first constructor; the session-token constructor leaves it null.
     */
    private LCUser user;
    /**
     * Read only by the become branches of checkState, addHeaders and submit.
     */
    private String sessionToken;

    public UserCommand(Command.Operation action, LCUser user) {
        super(action);
        this.user = user;
        checkState();
    }

    /**
     * Leaves user null; the become branches of checkState, getRequestMethod, addHeaders and submit
     * read only sessionToken.
     */
    public UserCommand(Command.Operation action, String sessionToken) {
        super(action);
        this.sessionToken = sessionToken;
        checkState();
    }

    @Override
    public String getRequestBody() {
        JSONObject body = new JSONObject();
        // GET and DELETE send no body, so fetch, become, query and delete return null before any
        // user field is read.
        if (getRequestMethod() == Request.Method.GET
            || getRequestMethod() == Request.Method.DELETE) {
            return null;
        }

        // Password reset and email verification send only the email.
        if (isPasswordOrEmailRequest()) {
            try {
                body.put("email", user.getEmail());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("email", e);
            }
        } else if (isSignUp()) {
            // Sign-up sends the encoded user fields plus a master key, the password and the
            // current installation id.
            body = user.encodeForRequest(extractResultMap(user), AssociationEncoder.getInstance());

            try {
                // Initialises the shared cryptor's master key from the password and then reads it
                // back in Base64, so the key sent depends on this password. A CryptorException
                // aborts the build as an unchecked exception.
                LCCryptor.INSTANCE.initMasterKey(user.getPassword());
                body.put("masterKey", LCCryptor.INSTANCE.getSecretBase64MasterKey());
            } catch (CryptorException e) {
                throw new RuntimeException(e);
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("masterKey", e);
            }

            try {
                body.put("password", user.getPassword());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("password", e);
            }

            // A one-element array holding the current installation id.
            JSONArray installationIds = new JSONArray();
            installationIds.put(LCInstallation.getCurrentInstallationId());
            try {
                body.put("installationIds", installationIds);
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("installationIds", e);
            }
        } else if (isLogin()) {
            body = user.encodeForRequest(extractResultMap(user), AssociationEncoder.getInstance());

            JSONArray installationIds = new JSONArray();
            installationIds.put(LCInstallation.getCurrentInstallationId());

            try {
                // null (auth data login) leaves the key out
                body.put("password", user.getPassword());
                body.put("installationIds", installationIds);
            } catch (JSONException e) {
                // A failure on either put is reported under the installationIds key.
                throw LCExceptionHandler.encodeJsonError("installationIds", e);
            }
        } else if (isCheckPassword()) {
            // Password check sends only the username and password, not the encoded user fields.
            try {
                body.put("username", user.getUserName());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("username", e);
            }

            try {
                body.put("password", user.getPassword());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("password", e);
            }
        } else if (isValidateUsername()) {
            try {
                body.put("username", user.getUserName());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("username", e);
            }
        } else if (isChangePassword()) {
            // If the cryptor has no master key, it is first given the current user's stored one,
            // when there is a current user holding one.
            if (!LCCryptor.INSTANCE.hasMasterKey()) {
                LCUser _currentUser = LCUser.getCurrentUser();
                if (null != _currentUser) {
                    String masterKey = _currentUser.getMasterKey();
                    if (null != masterKey) {
                        LCCryptor.INSTANCE.setMasterKey(masterKey);
                    }
                }
            }
            try {
                LCCryptor.INSTANCE.changePassword(user.getPassword());
            } catch (CryptorException e) {
                throw new RuntimeException(e);
            }
            // Read after changePassword has run, so the value sent is the key the cryptor holds
            // once the new password has been applied.
            String oldMasterKey = LCCryptor.INSTANCE.getSecretBase64MasterKey();

            try {
                body.put("masterKey", oldMasterKey);
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("masterKey", e);
            }

            try {
                body.put("password", user.getPassword());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("password", e);
            }
        } else {
            // Other writes, such as an update, send the encoded user fields.
            body = user.encodeForRequest(extractResultMap(user), AssociationEncoder.getInstance());
        }
        return LCUtils.getString(body);
    }

    @Override
    public String getRequestUrl() {
        String url = getBaseUrl();
        if (isLogin()){
            // A login with auth data keys posts to users instead of login.
            if (user.getAuthDataKeys().isEmpty()) {
                // username and password go in the body, not the URL
                url += "login";
            } else {
                url +=  "users";
            }
        } else if (isRequestPasswordReset()) {
            url += "requestPasswordReset";
        } else if (isRequestEmailVerify()) {
            url += "requestEmailVerify";
        } else if (isCheckPassword()) {
            url += "users/checkPassword";
        } else if (isValidateUsername()) {
            url += "users/validate";
        } else if (isChangePassword()){
            // Password change writes through the generic object path
            // classes/<className>/<objectId> rather than a users path.
            String dataUriPrefix = "classes/";
            url += dataUriPrefix + user.getClassName();
            url = url + "/" + user.getObjectId();
        } else {
            url += "users";
            // For example, saving a user that has an object id targets users/<id>, while become
            // targets users/me.
            if (isWrite() && !TextUtils.isEmpty(user.getObjectId())) {
                // update, delete
                url = url + "/" + user.getObjectId();
            } else if (isBecome()) {
                // get current user
                url = url + "/me";
            }
        }
        return url;
    }

    @Override
    public void parse(JSONObject result) throws LCException {
        // A reply whose number is 0 with no validation error marks a save or delete as failed, and
        // on error the stored result keeps its previous value.
        error = Validator.validate(result);
        if (result.has("number")
            &&  result.optInt("number") == 0 && error == null) {
            if (isSave()) {
                // update
                error = LCExceptionHandler.updateFailed();
            }
            else if (isDelete()) {
                // delete
                error = LCExceptionHandler.deleteFailed();
            }
        }
        if (error == null) {
            this.result = result;
        }
        checkResponse(this.result, error);
    }

    /**
     *  Method evaluates and returns the HTTP request method type based on the request being made via
     *  the command.
     */
    @Override
    public int getRequestMethod() {
        // Get user
        if (isFetch() || isBecome() || isQuery()) {
            return Request.Method.GET;
        }

        // Delete user
        if (isDelete()) {
            return Request.Method.DELETE;
        }

        // Update user
        if (isSave() && !TextUtils.isEmpty(user.getObjectId())) {
            // A save with an object id is a PUT. With no id it falls through to POST, as does
            // every operation not matched here, such as sign-up or password check.
            return Request.Method.PUT;
        }

        if (isChangePassword()){
            return Request.Method.PUT;
        }

        // Login user
        if (isLogin()) {
            return Request.Method.POST;
        }

        // Signup user and other requests
        return Request.Method.POST;
    }

    /**
     * Method that returns the headers required by the command depending on certain
     * conditions. For UserCommands appends the sessionToken header to the list of headers returned
     * by the superclass.
     *
     * @param headers  Map containing the headers being added to.
     * @return         A map of header type/value pairs.
     */
    @Override
    public Map<String, String> addHeaders(Map<String, String> headers) {
        // The session token depends on the operation. Become sends the token given to the
        // constructor, and password check and username validation send none. The rest send the
        // user's token only when the user is authenticated and the token is non-empty; otherwise
        // the missing token is logged.
        Map<String, String> output = super.addHeaders(headers);
        if (isBecome()) {
            // me
            addSessionToken(output, sessionToken);
        } else if (!isCheckPassword() && !isValidateUsername()){
            // others containing WRITE access
            if (user != null && user.isAuthenticated()
                && !TextUtils.isEmpty(user.getSessionToken())) {
                addSessionToken(output, user.getSessionToken());
            } else {
                LCLog.logger.log(TAG, "[SessionToken] empty sessionToken");
            }
        }
        return output;
    }

    /**
     * Validates input per operation, and only one branch runs. Login needs a username and password
     * only when the user has no auth data keys, and save or delete need an authenticated user.
     */
    void checkState() {
        // signup
        if (isSignUp()) {
            checkUserNotNull();
            checkUsernameAndPassword();
            checkNotSignedUp();
        } else if (isLogin()){
            //login 支持无用户名/密码登录
            checkUserNotNull();
            if(user.getAuthDataKeys().isEmpty()){
                checkUsernameAndPassword();
            }
        } else if (isSave() || isDelete()) {
            checkUserNotNull();
            checkAuthenticated();
            // update
            if (isSave()) {
                user.validateSave();
            }
        } else {
            if (isFetch()) {
                // get
                checkUserNotNull();
                checkUserObjectId();
            } else if (isPasswordOrEmailRequest()) {
                checkEmailPresent();
            } else if (isBecome()) {
                // get current user
                checkSessionTokenPresent();
            } else if (isCheckPassword()) {
                checkUsernameAndPassword();
            } else if (isValidateUsername()) {
                // Username validation checks only that a username is set, not a password.
                Validator.assertNotNull(user.getUserName(), "Username");
            } else if (isChangePassword()) {
                checkObjectNotNull(user);
                checkObjectIdPresent(user);
            }
        }
    }

    private void checkObjectNotNull(LCObject object) {
        Validator.assertNotNull(object, "Object");
    }

    private void checkObjectIdPresent(LCObject object) {
        if (TextUtils.isEmpty(object.getObjectId())) {
            throw LCExceptionHandler.missingObjectId();
        }
    }

    private void checkSessionTokenPresent() {
        if (TextUtils.isEmpty(sessionToken)) {
            throw LCExceptionHandler.notAuthenticated();
        }
    }

    private void checkUsernameAndPassword() {
        // username or password null
        Validator.assertNotNull(user.getUserName(), "Username");
        Validator.assertNotNull(user.getPassword(), "Password");
    }

    private void checkNotSignedUp() {
        // signup an existed user not allowed
        if (!TextUtils.isEmpty(user.getObjectId())) {
            throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
        }
    }

    private void checkEmailPresent() {
        Validator.assertNotNull(user.getEmail(), "Email");
    }

    private void checkUserNotNull() {
        Validator.assertNotNull(user, "User");
    }

    private void checkUserObjectId() {
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw LCExceptionHandler.missingObjectId();
        }
    }

    private void checkAuthenticated() {
        // Relies on the user's own isAuthenticated flag; the token value itself is only checked
        // later, in addHeaders.
        if (!user.isAuthenticated()) {
            throw LCExceptionHandler.notAuthenticated();
        }
    }

    /**
     * Submits this command. When the task completes, the responseCallback will be
     * executed.
     *
     * @param responseCallback The handler to execute after the command has completed.
     */
    @Override
    public void submit(LCCallback responseCallback) {

        // Picks the task by operation in this order. Password reset and email verification share
        // one task type, as do password check and username validation.
        if (isSignUp()) {
            new RegisterPassportCommand(user, this, responseCallback).execute();
        } else if (isLogin()) {
            new LoginTask<LCUser>(user, this, responseCallback).execute();
        } else if (isBecome()) {
            // Become has no user object, so a temporary one carrying only the session token is
            // handed to the login task.
            LCUser tempUser = new LCUser();
            tempUser.setSessionToken(sessionToken);
            new LoginTask<LCUser>(tempUser, this, responseCallback).execute();
        } else if (isRequestPasswordReset()) {
            new ActionCommand(this, responseCallback).execute();
        } else if (isRequestEmailVerify()) {
            new ActionCommand(this, responseCallback).execute();
        } else if (isSave() && prepareSave(user, responseCallback)) {
            // Reached only when prepareSave returned true; otherwise the later branches are tried.
            new UpdateObjectCommand(user, this, responseCallback).execute();
        } else if (isFetch()){
            new ObjectSaveTask(user, this, responseCallback).execute();
        } else if (isDelete()) {
            new ObjectMarkCommand(user, this, responseCallback).execute();
        } else if (isQuery()) {
            new QueryObjectsTask<LCUser>("_User", this, responseCallback).execute();
        } else if (isCheckPassword()) {
            new VerifyReceiptCommand(this, responseCallback).execute();
        }else if (isValidateUsername()) {
            new VerifyReceiptCommand(this, responseCallback).execute();
        }else if (isChangePassword()) {
            new ObjectSaveCommand<LCUser>(user, this, responseCallback).execute();
        }
    }
}
