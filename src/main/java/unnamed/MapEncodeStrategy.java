package unnamed;

import as.leap.LCObject;
import as.leap.exception.LCExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes an object as the map of its values, with its class name and id; objects inside it are
 * written as pointers.
 */
public class MapEncodeStrategy implements ObjectEncoder {

    private static final MapEncodeStrategy instance = new MapEncodeStrategy();

    private MapEncodeStrategy() {
    }

    public static MapEncodeStrategy getInstance() {
        return instance;
    }

    @Override
    public JSONObject encode(LCObject object) {
        JSONObject json = new JSONObject();
        try {
            json.put("className", object.getClassName());
            // An object without an id leaves the key out instead of sending null.
            if (object.getObjectId() != null) {
                json.put("objectId", object.getObjectId());
            }
            for (String key : object.keySet()) {
                // The pointer encoder writes nested objects as references, not in full.
                json.put(key, ValueEncoder.encode(object.get(key), PointerEncoder.getDefaultInstance()));
            }
        } catch (JSONException e) {
            throw LCExceptionHandler.encodeJsonError(object.getClassName(), e);
        }
        return json;
    }
}
