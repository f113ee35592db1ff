package unnamed;

import as.leap.LCObject;

import org.json.JSONException;

/**
 * A value set on an LCObject and not yet saved: an operation over the value the server holds.
 */
public interface ObjectValue {

    /**
     * The form sent to the server.
     */
    Object encode(ObjectEncoder encoder) throws JSONException;

    /**
     * One operation doing previous (may be null) and then this one.
     */
    ObjectValue merge(ObjectValue previous);

    /**
     * The value after applying this operation to oldValue; null means the key has no value.
     */
    Object evaluate(Object oldValue, LCObject object, String key);

    /**
     * The value the operation carries.
     */
    Object getValue();
}
