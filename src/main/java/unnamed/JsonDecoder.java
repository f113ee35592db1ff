/*
 * decode recurses through arrays and plain objects, so typed forms at any depth are converted too.
 * Values that are neither a JSONArray nor a JSONObject, such as strings, numbers, booleans and
 * JSONObject.NULL, come back unchanged. An object's "__type" picks its conversion; without a
 * recognised type it becomes a HashMap of its decoded members.
 */
package unnamed;

import as.leap.LCFile;
import as.leap.LCGeoPoint;
import as.leap.LCObject;
import as.leap.utils.LCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON from the server into values: objects into maps, arrays into lists, and the typed
 * forms (Date, Pointer, File, GeoPoint, Bytes) into their classes.
 */
public class JsonDecoder {

    /**
     * The decoder has no fields, so this one instance serves every caller.
     */
    private static final JsonDecoder instance = new JsonDecoder();

    private JsonDecoder() {
    }

    public static JsonDecoder getInstance() {
        return instance;
    }

    public Object decode(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.opt(i)));
            }
            return list;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        // With null as the fallback, a missing "__type" matches none of the checks below and the
        // object becomes a map. An unlisted type also becomes a map, with its "__type" key kept as
        // an ordinary entry.
        String type = json.optString("__type", null);
        if ("Date".equals(type)) {
            return LCUtils.stringToDate(json.optString("iso"));
        }
        if ("Pointer".equals(type)) {
            return LCObject.createWithoutData(json.optString("className"), json.optString("objectId"));
        }
        if ("File".equals(type)) {
            return new LCFile(json.optString("name", null), json.optString("url", null));
        }
        if ("GeoPoint".equals(type)) {
            return new LCGeoPoint(json.optDouble("latitude"), json.optDouble("longitude"));
        }
        if ("Bytes".equals(type)) {
            return LCUtils.decodeBase64(json.optString("base64"));
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, decode(json.opt(key)));
        }
        return map;
    }
}
