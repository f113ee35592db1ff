/*
 * Describes a cloud-function call: the function name goes into the URL and the optional parameter
 * map into a JSON POST body. The parsed reply is kept as the result unless the validator finds an
 * error.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

/**
 * *
 * An command to call a cloud function.
 */
public class CallFunctionCommand extends Command {
  private String functionName;
  private Map<String, ?> parameters;

  public CallFunctionCommand(String functionName, Map<String, ?> parameters) {
    super(Operation.CALL_FUNCTION);
    this.functionName = functionName;
    this.parameters = parameters;
    validate();
  }

  @Override
  public String getRequestUrl() {
    String path = getBaseUrl();
    path += "functions/" + functionName;
    return path;
  }

  @Override
  public int getRequestMethod() {
    return Request.Method.POST;
  }

  void validate() {
    Validator.assertNotNull(functionName, "Function name");
  }

  @Override
  public String getRequestBody() {
    JSONObject object = new JSONObject();
    // A null map sends an empty JSON object rather than no body.
    if (parameters != null) {
      object = (JSONObject) ValueEncoder.encode(parameters, MapEncodeStrategy.getInstance());
    }
    return LCUtils.getString(object);
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    error = Validator.validate(resultJSON);
    if (error == null) {
      result = resultJSON;
    }

    checkResponse(result, error);
  }

  @Override
  public void submit(LCCallback callback) {
    // Execution goes through ObjectFetchCommand, which is given this command and the callback.
    ObjectFetchCommand task = new ObjectFetchCommand(this, callback);
    task.execute();
  }
}
