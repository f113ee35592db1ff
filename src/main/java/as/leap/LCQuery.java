package as.leap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PointerEncoder;
import unnamed.ValueEncoder;

/**
 * A query on the objects of one class.
 */
public class LCQuery<T extends LCObject> {

    private final String className;

    /**
     * Conditions by key, in the server's form (e.g. {"$in": [...]}).
     */
    private final Map<String, Object> where = new LinkedHashMap<String, Object>();

    /**
     * -1 means unset: the server's default applies.
     */
    private int limit = -1;

    private LCQuery(String className) {
        this.className = className;
    }

    public static <T extends LCObject> LCQuery<T> getQuery(String className) {
        return new LCQuery<T>(className);
    }

    public static <T extends LCObject> LCQuery<T> getQuery(Class<T> subclass) {
        return new LCQuery<T>(LCObject.getClassName(subclass));
    }

    public String getClassName() {
        return className;
    }

    /**
     * Matches objects whose value for key is one of values.
     */
    public LCQuery<T> whereContainedIn(String key, Collection<?> values) {
        // Each call builds a new condition map, so a second whereContainedIn on the same key
        // replaces the earlier one instead of merging with it.
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("$in", values);
        where.put(key, condition);
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Any negative value leaves limit out of the JSON, while 0 is sent as is.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * {"where": {...}, "limit": n}; limit only when set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("where", ValueEncoder.encode(where, PointerEncoder.getDefaultInstance()));
        // For example, limit 0 gives "limit": 0, and limit -1 gives no limit field at all.
        if (limit >= 0) {
            json.put("limit", limit);
        }
        return json;
    }
}
