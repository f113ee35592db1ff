package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;

import org.json.JSONObject;

/**
 * Task that applies the request result to an object and delivers the object.
 */
class ObjectSaveTask extends ObjectRequestTask {

    /**
     * Object that receives the server result.
     */
    private LCObject object;
    ObjectSaveTask(LCObject object, Command command, LCCallback callback) {
        super(command, callback);
        this.object = object;
    }

    @Override
    protected void onResult(JSONObject result) throws LCException {
        // Applies the server result to the same instance that is then delivered, so the caller
        // sees it updated.
        object.loadFromJson(result);
        deliver(callback, object, null, command);
    }
}
