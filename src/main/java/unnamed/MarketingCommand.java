/*
 * Builds POST requests to the marketing endpoints, either to list in-app campaigns for the current
 * installation or to send a statistics payload. The action constructor serves the campaign list
 * with its last update time, and the JSON constructor fixes the operation to statistics. Only a
 * campaign-list command starts a task in submit; for statistics the command supplies its URL and
 * body, but submit launches nothing.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingCommand extends Command {
    /**
     * Stats info json
     */
    private JSONObject statJson;

    /**
     * last updated time
     */
    private long lastUpdTime;

    public MarketingCommand(Operation action,long lastUpdTime) {
        super(action);
        this.lastUpdTime = lastUpdTime;
        validate();
    }
    
    public MarketingCommand(JSONObject statJson) {
        super(Operation.STATISTICS);
        this.statJson = statJson;
        validate();
    }

    @Override
    public String getRequestBody() {
        JSONObject postJson=new JSONObject();
        if(this.isCampaignList()){
            try {
                postJson.put("installId", LCInstallation.getCurrentInstallationId());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("installId", e);
            }
            // Zero means there was no earlier update, and the field is then left out; for example,
            // 0 gives a body holding installId only.
            if(lastUpdTime!=0){
                try {
                    postJson.put("lastUpdTime", lastUpdTime);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("lastUpdTime", e);
                }
            }
        }else if(this.isStatistics()){
            // The caller's stats object is sent exactly as given and replaces the empty one.
            postJson=statJson;
        }
        return LCUtils.getString(postJson);
    }

    @Override
    public String getRequestUrl() {
        String extra="";
        if(this.isCampaignList()){
            extra+="/in-app";
        }else if(this.isStatistics()){
            extra+="/stat";
        }
        // An operation other than the two above yields the bare marketing URL.
        return getBaseUrl()+"marketing"+extra;
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    void validate() {
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);
        if(this.error==null) result=jsonObject;
        checkResponse(result,error);
    }

    @Override
    public void submit(LCCallback<?> callback) {
        // Any other operation, statistics included, starts no task here.
        if(this.isCampaignList()){
            new CampaignListTask(this,(LCCallback) callback).execute();
        }
    }
}
