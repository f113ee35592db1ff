/*
 * Encodes an LCObject as a pointer reference holding only its class name and object id. A shared
 * default instance is available through a static getter.
 */
package unnamed;

import as.leap.LCObject;
import as.leap.exception.LCExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encode for pointer objects.
 */
public class PointerEncoder implements ObjectEncoder {

    /**
     * Package-private so that subclasses in this package, such as AssociationEncoder, can be
     * constructed.
     */
    PointerEncoder() {}

    private static final PointerEncoder instance = new PointerEncoder();

    public static PointerEncoder getDefaultInstance() {
        return instance;
    }

    @Override
    public JSONObject encode(LCObject object) {
        JSONObject json = new JSONObject();
        try {
            // A transient object yields an empty JSON object rather than an error; a saved one
            // gives {"__type":"Pointer","className":...,"objectId":...}.
            if(!object.isTransient()) {
                json.put("__type", "Pointer");
                json.put("className", object.getClassName());
                json.put("objectId", object.getObjectId());
            }
            return json;
        } catch (JSONException e) {
            // A JSONException is converted by the handler and rethrown.
            throw LCExceptionHandler.encodeJsonError("Related Object", e);
        }
    }
}
