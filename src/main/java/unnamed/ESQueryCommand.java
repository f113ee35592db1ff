/*
 * Sends an LCESQuery as a JSON POST to a search endpoint for its joined class names, asking either
 * for matching objects or for a count. Execution is handed to CountTask or QueryTask according to
 * the operation type.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCESQuery;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询
 */
public class ESQueryCommand<T extends LCObject> extends Command {

  private LCESQuery<T> query;

  public ESQueryCommand(Operation action, LCESQuery<T> query) {
    super(action);
    this.query = query;
    validate();
  }

  @Override
  public String getRequestBody() {
    JSONObject params = null;
    try {
      params = query.toJson();
      // isCount() commands drop "from" and "size" before sending.
      if (isCount()) {
        params.remove("from");
        params.remove("size");
      }
    } catch (JSONException e) {
      // A JSON failure while building the body is rethrown as the handler's encode error for
      // query.
      throw LCExceptionHandler.encodeJsonError("query", e);
    }

    return LCUtils.getString(params);
  }

  @Override
  public String getRequestUrl() {
    // Example: class "Note" gives ".../search/Note/_count" for isCount() and ".../search/Note/_search"
    // otherwise.
    String path = getBaseUrl() +
        "search/" + query.joinClassNames();
    if (isCount()) {
      path += "/_count";
    } else {
      path += "/_search";
    }

    return path;
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    // A reply the validator accepts is stored whole as the result; otherwise only error is set
    // before checkResponse.
    error = Validator.validate(resultJSON);
    if (error == null) {
      result = resultJSON;
    }

    checkResponse(result, error);
  }

  @Override
  public int getRequestMethod() {
    return Request.Method.POST;
  }

  void validate() {
    // A null query, an empty joined class name, or a query whose hasQuery() is false each throw
    // here at construction, so the URL and body builders can assume all three checks passed.
    Validator.assertNotNull(query, "Query");
    if (TextUtils.isEmpty(query.joinClassNames())) {
      throw LCExceptionHandler.missingClassName();
    }
    if (!query.hasQuery()) {
      throw new RuntimeException("query should not be empty");
    }
  }

  public void submit(LCCallback callback) {
    // isCount() is checked before isQuery(); a command matching neither does nothing on submit.
    if (isCount()) {
      CountTask task = new CountTask(this, callback);
      task.execute();
    }
    else if (isQuery()) {
      QueryTask task = new QueryTask(query, this, callback);
      task.execute();
    }
  }

}
