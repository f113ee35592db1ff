/*
 * Builds the POST that fetches client configuration. The body always carries the application id
 * and installation id, plus the requested keys when any are given. Both constructors use
 * Operation.QUERY, and submit runs a FetchConfigTask for query commands.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.LeapCloud;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command to fetch client configurations.
 */
public class ConfigCommand extends Command {
  private Collection<String> keys;

  /**
   * This constructor skips validate, which does nothing anyway; without keys the body has no keys
   * field.
   */
  public ConfigCommand() {
    super(Operation.QUERY);
  }

  public ConfigCommand(Collection<String> keys) {
    super(Operation.QUERY);
    this.keys = keys;
    validate();
  }

  @Override
  public String getRequestBody() {
    JSONObject params = new JSONObject();
    try {
      params.put("appId", LeapCloud.getApplicationId());
    } catch (JSONException ex) {
      // Each JSON failure becomes the handler's encode error naming the field and is thrown
      // unchecked.
      throw LCExceptionHandler.encodeJsonError("appId", ex);
    }

    String installId = LCInstallation.getCurrentInstallationId();
    try {
      params.put("installId", installId);
    } catch (JSONException ex) {
      throw LCExceptionHandler.encodeJsonError("installId", ex);
    }

    // A null or empty collection leaves out the keys field instead of sending an empty array.
    if (keys != null && keys.size() > 0) {
      try {
        params.put("keys", new JSONArray(keys));
      } catch (JSONException ex) {
        throw LCExceptionHandler.encodeJsonError("keys", ex);
      }
    }

    return LCUtils.getString(params);
  }

  @Override
  public String getRequestUrl() {
    String path = getBaseUrl() + "cconfigs/";
    // Only isQuery() commands add "keys" to the path and are submitted; submit does nothing for other
    // commands.
    if (isQuery()) {
      path += "keys";
    }
    return path;
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    // A reply the validator accepts is kept whole as the result; checkResponse then gets whichever
    // of result or error was set.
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
    //do nothing
  }

  @Override
  public void submit(LCCallback callback) {
    if (isQuery()) {
      FetchConfigTask task = new FetchConfigTask(this, callback);
      task.execute();
    }
  }
}
