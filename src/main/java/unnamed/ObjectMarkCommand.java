/*
 * Once the request succeeds, flags the given LCObject dirty when one was supplied, then reports a
 * null-result success; the reply body itself is not read.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;

import org.json.JSONObject;

class ObjectMarkCommand extends ObjectRequestTask {

    private LCObject target;

    ObjectMarkCommand(LCObject object,Command command,LCCallback<Integer> callback){
        super(command,callback);
        this.target=object;
    }

    @Override
    protected void onResult(JSONObject object) throws LCException {
        if(this.target!=null){
            target.setDirty(true);
        }
        deliver(this.callback,null,null,this.command);
    }
}
