/*
 * Sends a query for one class as a POST body to classes/<className>/query and routes it to either
 * a count task or a find task. The constructor checks that a query with a class name is present.
 * getRequestBody turns the query into JSON, and for a count it asks for the total only. submit
 * starts the task, which later passes the reply to parse.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.LCQuery;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCommand<T extends LCObject> extends Command {

    private LCQuery<T> query;

    public QueryCommand(Operation action,LCQuery<T> query) {
        super(action);
        this.query = query;
        validate();
    }

    @Override
    public String getRequestBody() {
        try {
            JSONObject jsonObject=query.toJson();
            // Limit -1 means unset; a count sends 0 so only the number is returned, not rows. The
            // caller's query keeps its limit.
            if(isCount()&&query.getLimit()==-1)
                jsonObject.put("limit",0);
            // The where object is replaced by its own JSON text, so it travels as a string value
            // rather than as a nested object.
            JSONObject whereJson=jsonObject.optJSONObject("where");
            if(whereJson!=null){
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
    public String getRequestUrl() {
        return getBaseUrl()+"classes/" + query.getClassName()+"/query";
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);
        if(this.error==null) result=jsonObject;
        checkResponse(result,error);
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    void validate() {
        Validator.assertNotNull(query, "Query");
        // An empty class name would produce a URL of classes//query, so it is rejected here.
        if(TextUtils.isEmpty(query.getClassName())){
            throw LCExceptionHandler.missingClassName();
        }
    }

    @Override
    public void submit(final LCCallback callback){
        // An operation that is neither count nor find starts no task.
        if(isCount()){
            new CountQueryCommand(this,callback).execute();
        }else if(isFind()){
            new QueryObjectsTask<T>(this.query.getClassName(),this,callback).execute();
        }
    }

}
