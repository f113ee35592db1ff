package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.LCQuery;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a class query as a POST, either a find or a count.
 */
public class QueryCommand<T extends LCObject> extends Command {

    private LCQuery<T> query;

    public QueryCommand(Action action,LCQuery<T> query) {
        super(action);
        this.query = query;
        validate();
    }

    @Override
    String getBody() {
        try {
            // Limit -1 means unset; a count sets it to 0 so only the number is returned, not rows.
            if(isCount()&&query.getLimit()==-1)
                query.setLimit(0);
            JSONObject jsonObject=query.toJson();
            JSONObject whereJson=jsonObject.optJSONObject("where");
            if(whereJson!=null){
                // The where clause is sent as a JSON string rather than a nested object.
                jsonObject.put("where", whereJson.toString());
            }
            if(isCount()){
                try {
                    jsonObject.put("count",1);//result with count only
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("count", e);
                }
            }
            return LCUtils.getString(jsonObject);
        } catch (JSONException e) {
            throw LCExceptionHandler.encodeJsonError("query", e);
        }
    }

    @Override
    String getUrl() {
        return getBaseUrl()+"classes/" + query.getClassName()+"/query";
    }

    @Override
    void handleResponse(JSONObject jsonObject) throws LCException {
        this.exception = Validator.validate(jsonObject);
        if(this.exception==null) result=jsonObject;
        deliverResult(result,exception);
    }

    @Override
    int getMethod() {
        return 1; // POST
    }

    void validate() {
        Validator.assertNotNull(query, "Query");
        // The class name forms part of the URL path, so it must be present.
        if(TextUtils.isEmpty(query.getClassName())){
            throw LCExceptionHandler.missingClassName();
        }
    }

    @Override
    public void submit(final LCCallback callback){
        // Actions other than count and find start no task.
        if(isCount()){
            new CountQueryCommand(this,callback).execute();
        }else if(isFind()){
            new QueryFindCommand<T>(this.query,this,callback).execute();
        }
    }

}
