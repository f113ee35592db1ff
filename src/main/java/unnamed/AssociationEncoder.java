/*
 * Encodes a related LCObject as a pointer JSON object through the inherited pointer encoding.
 * Before that, it rejects a transient object with IllegalStateException.
 */
package unnamed;

import as.leap.LCObject;

import org.json.JSONObject;

/**
 * Encode for associations.
 * Fails for unsaved objects.
 */
public class AssociationEncoder extends PointerEncoder {

    private AssociationEncoder() {}

    public static final AssociationEncoder instance = new AssociationEncoder();

    public static AssociationEncoder getInstance() {
        return instance;
    }

    @Override
    public JSONObject encode(LCObject object) {
        // The parent encoding yields an empty JSON object for a transient object, but this encoder
        // refuses one outright.
        if(object.isTransient())
            throw new IllegalStateException("Unable to encode an association with an unsaved LCObject.");

        return super.encode(object);
    }
}
