/*
 * Wraps a fixed value that is returned unchanged whatever source, object or key it is evaluated
 * against, and is encoded through ValueEncoder with the supplied encoder.
 */
package unnamed;

import as.leap.LCObject;

import org.json.JSONException;

/**
 * Literal value that always evaluates to itself.
 */
public class LiteralValue implements ObjectValue {
    private Object value;

    public LiteralValue(Object value) {
        this.value = value;
    }

    @Override
    public Object encode(ObjectEncoder encoder) throws JSONException {
        return ValueEncoder.encode(this.value, encoder);
    }

    @Override
    public ObjectValue merge(ObjectValue other) {
        // The other value is discarded, so a merge involving a literal always yields the literal.
        return this;
    }

    @Override
    public Object evaluate(Object source, LCObject object, String key) {
        return value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
