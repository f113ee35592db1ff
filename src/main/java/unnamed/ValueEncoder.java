/*
 * encode checks the value's type in a fixed order and returns its JSON form; maps and collections
 * are encoded member by member through encode itself, so nested dates, files and objects are
 * converted at any depth. Dates, files, geo points and byte arrays become objects tagged with
 * "__type", the same forms JsonDecoder turns back into values. A JSONException is rethrown as the
 * error from LCExceptionHandler, and a type not listed ends in an IllegalArgumentException.
 */
package unnamed;

import as.leap.LCFile;
import as.leap.LCGeoPoint;
import as.leap.LCObject;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a value into the JSON form the server takes; objects are written by the given encoder.
 */
public class ValueEncoder {

    private ValueEncoder() {
    }

    public static Object encode(Object value, ObjectEncoder encoder) {
        try {
            // null becomes JSONObject.NULL, so a key set to null is sent as a JSON null.
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof LCObject) {
                // The encoder decides the object's form; MapEncodeStrategy, for one, passes the
                // pointer encoder for the objects inside it.
                return encoder.encode((LCObject) value);
            }
            if (value instanceof ObjectValue) {
                return ((ObjectValue) value).encode(encoder);
            }
            if (value instanceof Date) {
                return typed("Date").put("iso", LCUtils.dateToString((Date) value));
            }
            if (value instanceof LCFile) {
                LCFile file = (LCFile) value;
                return typed("File").put("name", file.getName()).put("url", file.getUrl());
            }
            if (value instanceof LCGeoPoint) {
                LCGeoPoint point = (LCGeoPoint) value;
                return typed("GeoPoint").put("latitude", point.getLatitude())
                        .put("longitude", point.getLongitude());
            }
            if (value instanceof byte[]) {
                return typed("Bytes").put("base64", LCUtils.encodeBase64String((byte[]) value));
            }
            if (value instanceof Map<?, ?>) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys go through String.valueOf, so a key 1 becomes "1" and a null key
                    // becomes "null".
                    json.put(String.valueOf(entry.getKey()), encode(entry.getValue(), encoder));
                }
                return json;
            }
            if (value instanceof Collection<?>) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(encode(item, encoder));
                }
                return array;
            }
            // Values already in a JSON form pass through unchanged.
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray
                    || value == JSONObject.NULL) {
                return value;
            }
        } catch (JSONException e) {
            // value is never null here, since null returned at the top.
            throw LCExceptionHandler.encodeJsonError(value.getClass().getSimpleName(), e);
        }
        throw new IllegalArgumentException("Invalid type for a value: " + value.getClass());
    }

    private static JSONObject typed(String type) throws JSONException {
        return new JSONObject().put("__type", type);
    }
}
