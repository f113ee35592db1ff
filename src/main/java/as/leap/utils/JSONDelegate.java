/*
 * Builds a JSONObject through chained puts and turns each JSONException into the unchecked error
 * from encodeJsonError, so callers need not catch it. build returns the same object it fills, not
 * a copy.
 */
package as.leap.utils;

import as.leap.exception.LCExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDelegate {
  public JSONDelegate() {
    json = new JSONObject();
  }

  public int length() {
    return json.length();
  }

  public JSONDelegate putIfNotNull(String name, Object value) {
    try {
      if (value == null) return this;
      json.put(name, value);
      return this;
    } catch (JSONException e) {
      throw LCExceptionHandler.encodeJsonError(name, e);
    }
  }

  /**
   * A null value removes any existing entry, because JSONObject.put with null removes the name.
   */
  public JSONDelegate putAlways(String name, Object value) {
    try {
      json.put(name, value);
      return this;
    } catch (JSONException e) {
      throw LCExceptionHandler.encodeJsonError(name, e);
    }
  }

  public JSONObject build() {
    return json;
  }

  public String buildString() {
    return LCUtils.getString(json);
  }

  private JSONObject json;

  @Override
  public String toString() {
    return json.toString();
  }
}
