/*
 * Completes a file copy. When a target file object is given, it is updated from the source file
 * and the command's parsed result, and then the callback gets a null result.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;

import org.json.JSONObject;

class CopyFileCommand extends ObjectRequestTask {

    private LCPrivateFile sourceFile,targetFile;

    CopyFileCommand(LCPrivateFile sourceFile, LCPrivateFile targetFile,
                    Command command, LCCallback callback) {
        super(command, callback);
        this.sourceFile = sourceFile;
        this.targetFile=targetFile;
    }

    @Override
    protected void onResult(JSONObject object) throws LCException {
        if(targetFile!=null)
            targetFile.updateFromFileWithMetadata(sourceFile,command.getResult());
        deliver(callback,null,null,command);
    }
}
