package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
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
    super(a.CALL_FUNCTION);
    this.functionName = functionName;
    this.parameters = parameters;
    af();
  }

  @Override
  String b() {
    String path = e();
    // Example: function "hello" gives the base path plus "functions/hello".
    path += "functions/" + functionName;
    return path;
  }

  @Override
  int c() {
    return 1;
  }

  void af() {
    Validator.assertNotNull(functionName, "Function name");
  }

  @Override
  String a() {
    JSONObject object = new JSONObject();
    // Null parameters send an empty JSON object rather than no body.
    if (parameters != null) {
      object = (JSONObject) ValueEncoder.encode(parameters, MapEncodeStrategy.getInstance());
    }
    return LCUtils.getString(object);
  }

  @Override
  void a(JSONObject resultJSON) throws LCException {
    c = Validator.validate(resultJSON);
    if (c == null) {
      d = resultJSON;
    }

    a(d, c);
  }

  @Override
  public void submit(LCCallback callback) {
    CallFunctionTask task = new CallFunctionTask(this, callback);
    task.execute();
  }
}
