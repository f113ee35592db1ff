package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCLog;
import as.leap.exception.LCException;
import com.android.volley.Request;
import as.leap.utils.LCUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a raw analytics JSON payload to the analytics server (getAnalyticsUrl()).
 */
public class AnalyticsSessionCommand extends Command {

  private JSONObject payload;

  public AnalyticsSessionCommand(Operation action, JSONObject payload) {
    super(action);
    this.payload = payload;
    validate();
  }

  public String getRequestBody() {
    return LCUtils.getString(payload);
  }

  public String getRequestUrl() {
    return getAnalyticsUrl();
  }

  public void parse(JSONObject resultJSON) throws LCException {
    try {
      String errMsg = resultJSON.optString("errorMessage");
      int errCode = resultJSON.optInt("errorCode");
      // A response counts as success when the code is missing or 0; any other code makes an
      // LCException, with or without a message.
      if (errCode == 0) {
        result = resultJSON;
      } else {
        error = new LCException(resultJSON.getInt("errorCode"), errMsg);
      }
    } catch (JSONException e) {
        LCLog.e("CommandAnalytics", e);
    }
    checkResponse(result, error);
  }

  public int getRequestMethod() {
    return Request.Method.POST;
  }

  void validate() {

  }

  public void submit(LCCallback<?> callback) {

  }
}
