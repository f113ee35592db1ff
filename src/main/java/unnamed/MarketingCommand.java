package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends marketing requests: in-app campaign lists or statistics uploads, always by POST.
 */
public class MarketingCommand extends Command {
    /**
     * Stats info json
     */
    private JSONObject statJson;

    /**
     * last updated time
     */
    private long lastUpdTime;

    public MarketingCommand(Action action,long lastUpdTime) {
        super(action);
        this.lastUpdTime = lastUpdTime;
        validate();
    }
    
    public MarketingCommand(JSONObject statJson) {
        super(Action.STATISTICS);
        this.statJson = statJson;
        validate();
    }

    @Override
    String getBody() {
        JSONObject postJson=new JSONObject();
        if(this.isInApp()){
            try {
                postJson.put("installId", LCInstallation.getCurrentInstallationId());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("installId", e);
            }
            // Zero means no earlier update time, so the field is left out entirely.
            if(lastUpdTime!=0){
                try {
                    postJson.put("lastUpdTime", lastUpdTime);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("lastUpdTime", e);
                }
            }
        }else if(this.isStatistics()){
            // Statistics upload the caller's JSON as given; a null statJson reaches
            // LCUtils.getString unchanged.
            postJson=statJson;
        }
        return LCUtils.getString(postJson);
    }

    @Override
    String getUrl() {
        String extra="";
        if(this.isInApp()){
            extra+="/in-app";
        }else if(this.isStatistics()){
            extra+="/stat";
        }
        return getBaseUrl()+"marketing"+extra;
    }

    @Override
    int getMethod() {
        return 1; // POST
    }

    void validate() {
    }

    @Override
    void handleResponse(JSONObject jsonObject) throws LCException {
        this.exception = Validator.validate(jsonObject);
        if(this.exception==null) result=jsonObject;
        deliverResult(result,exception);
    }

    @Override
    public void submit(LCCallback<?> callback) {
        // Only in-app requests are dispatched here; a statistics command does nothing on submit.
        if(this.isInApp()){
            new CampaignListTask(this,(LCCallback) callback).execute();
        }
    }
}
