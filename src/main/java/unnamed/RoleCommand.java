/*
 * Describes one request against the roles collection. The constructor validates the role for the
 * chosen operation, and the overrides derive the URL, HTTP method and body from the operation and
 * object id. parse turns the reply into a result or an error, and submit hands the command to the
 * task matching its operation.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCRole;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

public class RoleCommand<T extends LCRole> extends Command {
    private T role;

    public RoleCommand(Command.Operation action, T role) {
        super(action);
        this.role = role;
        checkState();
    }

    /**
     * Runs checkState again because the role may have changed since construction. A write on a
     * role with an object id targets roles/<id>; anything else targets roles.
     */
    @Override
    public String getRequestUrl() {
        checkState();
        String url = getBaseUrl() + "roles";
        if (isWrite() && !TextUtils.isEmpty(role.getObjectId())) {
            url = url + "/" + role.getObjectId();
        }
        return url;
    }

    /**
     * Saving a role with no object id is a POST; once an id is set the save becomes a PUT, as does
     * any operation not matched above.
     */
    @Override
    public int getRequestMethod() {
        if (isFetch() || isQuery()) {
            return Request.Method.GET;
        }

        if (isDelete()) {
            return Request.Method.DELETE;
        }

        if (isSave() && TextUtils.isEmpty(role.getObjectId())) {
            return Request.Method.POST;
        }

        return Request.Method.PUT;
    }

    /**
     * Query skips the null check, so it needs no role. Fetch and delete need an object id, and
     * save also runs the role's validateSave.
     */
    void checkState() {
        if (!isQuery()) {
            checkRoleNotNull();
        }

        if (isFetch() || isDelete()) {
            checkObjectIdPresent();
        }

        if (isSave()) {
            role.validateSave();
        }
    }

    private void checkRoleNotNull() {
        Validator.assertNotNull(role, "Role");
    }

    private void checkObjectIdPresent() {
        if (TextUtils.isEmpty(role.getObjectId())) {
            throw LCExceptionHandler.missingObjectId();
        }
    }

    @Override
    public String getRequestBody() {
        if (getRequestMethod() == Request.Method.GET
            || getRequestMethod() == Request.Method.DELETE) {
            return null;
        }

        return LCUtils.getString(role.encodeForRequest(extractResultMap(role),
            AssociationEncoder.getInstance()));
    }

    @Override
    public void parse(JSONObject result) throws LCException {
        // A reply whose number is 0 with no validation error counts as a failed save or delete. On
        // error the result keeps its previous value.
        error = Validator.validate(result);
        if (result.has("number")
            && result.optInt("number") == 0
            && error == null) {
            if (isSave()) {
                // update
                error = LCExceptionHandler.updateFailed();
            } else if (isDelete()) {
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
     * Submits this command. When the task completes, the responseCallback will be
     * executed.
     *
     * @param responseCallback The handler to execute after the command has completed.
     */
    @Override
    public void submit(LCCallback responseCallback) {
        if (isSave() && prepareSave(role, responseCallback)) {
            new UpdateObjectCommand(role, this, responseCallback).execute();
        } else if (isFetch()) {
            new ObjectSaveTask(role, this, responseCallback).execute();
        } else if (isQuery()) {
            new QueryObjectsTask<T>("_Role", this, responseCallback).execute();
        } else if (isDelete()) {
            new ObjectMarkCommand(role, this, responseCallback).execute();
        }
    }
}
