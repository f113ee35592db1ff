/*
 * Builds and dispatches REST requests for one installation record against the installations
 * endpoint: query, fetch, fetch by install id, save and delete. The constructor runs validate at
 * once, so a bad argument throws before any request exists. The operation given to the superclass
 * then selects the URL, the HTTP method and whether a body is sent. submit picks the task that
 * executes the command, and that task later hands the server reply to parse.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

public class InstallationCommand<T extends LCInstallation> extends Command {

    /**
     * Null is allowed only for a query; validate rejects it for every other operation.
     */
    private T installation;

    public InstallationCommand(Operation action,T installation) {
        super(action);
        this.installation = installation;
        validate();
    }

    @Override
    public String getRequestUrl() {
        String endPoint=getBaseUrl()+"installations";
        // isQuery is tested first, so a query never reads installation. A query that is not a
        // get-install keeps the bare collection URL, while a fetch with objectId abc gives
        // .../installations/abc.
        if(isQuery()||TextUtils.isEmpty(installation.getObjectId())){
            // query, or fetch by installId
            if(this.isGetInstall()){
                endPoint+="/installId/"+this.installation.getInstallationId();
            }
        }else{
            endPoint+="/"+this.installation.getObjectId();
        }
        return endPoint;
    }

    @Override
    public int getRequestMethod() {
        // Reads and deletes never send a body; getRequestBody returns null for GET and DELETE.
        if (isFetch()||isQuery()||isGetInstall()) return Request.Method.GET;
        if (isDelete()) return Request.Method.DELETE;
        // A save with no objectId creates the record by POST. A save with an objectId, or any
        // operation not matched above, ends in PUT.
        if (this.isSave()){
            if(TextUtils.isEmpty(this.installation.getObjectId())){
                return Request.Method.POST;
            }
        }
        return Request.Method.PUT;
    }

    void validate() {
        if(!isQuery())
        {
            checkInstallationNotNull();
        }
        // Fetch, delete and any other operation not named here address the record by objectId, so
        // it must be non-empty.
        if(!isQuery()&&!isSave()&&!isGetInstall())
        {
            checkObjectIdPresent();
        }

        // Runs last, after the null check, so validateSave is never called on a null
        // installation.
        if(isSave()) installation.validateSave();
    }

    private void checkInstallationNotNull() {
        Validator.assertNotNull(installation, "Object");
    }

    private void checkObjectIdPresent() {
        if(TextUtils.isEmpty(installation.getObjectId())){
            throw LCExceptionHandler.missingObjectId();
        }
    }

    @Override
    public String getRequestBody() {
        if(getRequestMethod()==Request.Method.GET||getRequestMethod()==Request.Method.DELETE){
            return null;
        }else{
            // The installation's fields are encoded with the association encoder and sent as the
            // body.
            return LCUtils.getString(installation.encodeForRequest(extractResultMap(installation),AssociationEncoder.getInstance()));
        }

    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);

        // A reply with number 0 counts as nothing changed. A save turns it into an update failure
        // and a delete into a delete failure; other operations keep it as success.
        if(jsonObject.has("number")&&jsonObject.optInt("number")==0&&this.error==null){
            if(this.isSave()){
                this.error= LCExceptionHandler.updateFailed();
            }else if(this.isDelete()){
                this.error= LCExceptionHandler.deleteFailed();
            }
        }

        // result is assigned only on success, and checkResponse receives both values so it can
        // report either the error or the data.
        if(this.error==null) result=jsonObject;
        checkResponse(result,error);
    }

    @Override
    public void submit(final LCCallback callback) {
        // When prepareSave is false no task is started for the update.
        if(isSave()&&prepareSave(installation,callback)){
            new UpdateObjectCommand(installation,this,callback).execute();
        }else if(isFetch()){
            new ObjectSaveTask(this.installation,this,callback).execute();
        }else if(isQuery()){
            new QueryObjectsTask<>("_Installation",this, callback).execute();
        }else if(isGetInstall()){
            // Fetch by install id decodes into a new installation, not the one held by this
            // command.
            new ObjectSaveTask(new LCInstallation(),this,callback).execute();
        }else if(isDelete()){
            new ObjectMarkCommand(this.installation,this,callback).execute();
        }
    }
}
