/*
 * Declares user operations on top of LCObject: password access, a logged-in flag, and loading
 * fields from JSON plus an ObjectValue map.
 */
package as.leap;

import java.util.Map;

import org.json.JSONObject;

import unnamed.ObjectValue;

public abstract class AbstractUser extends LCObject {
    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract void fillFromJson(JSONObject json, Map<String, ObjectValue> map);

    public abstract void setLoggedIn(boolean loggedIn);

    public abstract AbstractUser withFields(JSONObject jsonObject, Map<String, ObjectValue> map);
}
