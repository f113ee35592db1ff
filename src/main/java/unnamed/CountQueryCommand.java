/*
 * Reports the count field of a query reply to the callback, autoboxed to an Integer; a missing
 * count yields 0.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;

import org.json.JSONObject;

class CountQueryCommand extends ObjectRequestTask {

    CountQueryCommand(Command command,LCCallback callback){
        super(command,callback);
    }
    @Override
    protected void onResult(JSONObject object) throws LCException {
        deliver(this.callback,object.optInt("count"),null,command);
    }
}
