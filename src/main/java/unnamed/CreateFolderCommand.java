/*
 * Finishes folder creation by copying the command's parsed result into the local LCPrivateFile's
 * metadata, skipping this when no file was given, and then signals success with a null result.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.exception.LCException;

import org.json.JSONObject;

class CreateFolderCommand extends ObjectRequestTask {
    private LCPrivateFile file;

    CreateFolderCommand(LCPrivateFile file,Command command, LCCallback callback){
        super(command, callback);
        this.file=file;
    }

    @Override
    protected void onResult(JSONObject object) throws LCException {
        if(file!=null){
            file.updateMetadata(this.command.getResult());
        }
        deliver(this.callback,null,null,this.command);
    }
}
