package unnamed;

import as.leap.LCObject;

import org.json.JSONObject;

/**
 * Encode an LCObject for serialization.
 */
public interface ObjectEncoder {

    /**
     * Returns the JSON form of the given object; implementations decide how unsaved objects are
     * handled.
     */
    public JSONObject encode(LCObject object);

}
