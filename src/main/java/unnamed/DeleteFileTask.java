package unnamed;

import as.leap.Command;
import as.leap.LCCallback;

import org.json.JSONObject;

/**
 * Sends a file delete request and reports its completion with no result.
 */
class DeleteFileTask extends ObjectRequestTask {

    DeleteFileTask(Command command, LCCallback callback) {
        super(command, callback);
    }

    @Override
    protected void onResult(JSONObject object) {
        deliver(callback, null, null, command);
    }
}
