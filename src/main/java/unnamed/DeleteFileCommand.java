/*
 * After a delete succeeds, hands the raw reply to the LCPrivateFile's markDeleted and then reports
 * success. The file must be non-null, since it is dereferenced without a check.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;

import org.json.JSONObject;

class DeleteFileCommand extends ObjectRequestTask {
    private LCPrivateFile file;

    DeleteFileCommand(LCPrivateFile file,Command command,LCCallback<Integer> callback){
        super(command, callback);
        this.file=file;
    }
    @Override
    protected void onResult(JSONObject object) throws LCException {
        file.markDeleted(object);
        deliver(callback, null, null, command);
    }
}
