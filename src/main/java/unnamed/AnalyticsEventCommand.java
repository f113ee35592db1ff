package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCLog;
import as.leap.exception.LCException;
import as.leap.utils.LCUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a raw analytics JSON payload to the path from f().
 */
public class AnalyticsEventCommand extends Command {

  private JSONObject payload;

  public AnalyticsEventCommand(a command, JSONObject payload) {
    super(command);
    this.payload = payload;
    af();
  }

  String a() {
    return LCUtils.getString(payload);
  }

  String b() {
    return f();
  }

  void a(JSONObject resultJSON) {
    try {
      String errMsg = resultJSON.optString("errorMessage");
      int errCode = resultJSON.optInt("errorCode");
      // A response counts as success when the message is empty or the code is 0; only both present
      // make an LCException.
      if (TextUtils.isEmpty(errMsg) || errCode == 0) {
        d = resultJSON;
      } else {
        c = new LCException(resultJSON.getInt("errorCode"), resultJSON.getString("errorMessage"));
      }
    } catch (JSONException e) {
        LCLog.e("CommandAnalytics", e);
    }
  }

  int c() {
    return 1;
  }

  void af() {

  }

  public void submit(LCCallback<?> callback) {

  }
}
