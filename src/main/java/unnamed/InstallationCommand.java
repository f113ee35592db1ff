package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

/**
 * Builds requests for the installations endpoint; the action picks URL, HTTP method and the task
 * that runs it in submit.
 */
public class InstallationCommand<T extends LCInstallation> extends Command {

    private T installation;

    public InstallationCommand(Action action,T installation) {
        super(action);
        this.installation = installation;
        validate();
    }

    @Override
    String getUrl() {
        String endPoint=getBaseUrl()+"installations";
        // An installation without an objectId cannot be addressed by path, so it falls back to the
        // collection URL or to lookup by installId.
        if(isQuery()||TextUtils.isEmpty(installation.getObjectId())){
            // query, or fetch by installId
            if(this.isFetchByInstallationId()){
                endPoint+="/installId/"+this.installation.getInstallationId();
            }
        }else{
            endPoint+="/"+this.installation.getObjectId();
        }
        return endPoint;
    }

    @Override
    int getMethod() {
        // Reads never send a body; getBody relies on 0 meaning GET to return null.
        if (isFetch()||isQuery()||isFetchByInstallationId()) return 0; // GET
        if (this.isUpdate()){
            // An update with no objectId creates the record with POST; with an objectId it falls
            // through to PUT.
            if(TextUtils.isEmpty(this.installation.getObjectId())){
                return 1; // POST
            }
        }
        return 2; // PUT
    }

    void validate() {
        if(!isQuery())
        {
            checkInstallationNotNull();
        }
        // Updates may create a new record and installId fetches address by installId, so only the
        // other actions need an objectId.
        if(!isQuery()&&!isUpdate()&&!isFetchByInstallationId())
        {
            checkObjectIdPresent();
        }

        // Runs last, after the null check, so prepareUpdate is never called on a null
        // installation.
        if(isUpdate()) installation.prepareUpdate();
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
    String getBody() {
        if(getMethod()==0){
            return null;
        }else{
            return LCUtils.getString(installation.encodeChanges(collectChanges(installation),AssociationEncoder.getInstance()));
        }

    }

    @Override
    void handleResponse(JSONObject jsonObject) throws LCException {
        this.exception = Validator.validate(jsonObject);

        // A successful response reporting number 0 means nothing was changed, which counts as a
        // failed update or delete.
        if(jsonObject.has("number")&&jsonObject.optInt("number")==0&&this.exception==null){
            if(this.isUpdate()){
                this.exception= LCExceptionHandler.updateFailed();
            }else if(this.isDelete()){
                this.exception= LCExceptionHandler.deleteFailed();
            }
        }

        if(this.exception==null) result=jsonObject;
        deliverResult(result,exception);
    }

    @Override
    public void submit(final LCCallback callback) {
        // When needsUpdate is false no task is started for the update.
        if(isUpdate()&&needsUpdate(installation,callback)){
            new UpdateObjectCommand(installation,this,callback).execute();
        }else if(isFetch()){
            new ObjectSaveTask(this.installation,this,callback).execute();
        }else if(isQuery()){
            new QueryObjectsTask<>("_Installation",this, callback).execute();
        }else if(isFetchByInstallationId()){
            // A fresh installation receives the fetched data because the caller's object may hold
            // no objectId.
            new ObjectSaveTask(new LCInstallation(),this,callback).execute();
        }
    }
}
