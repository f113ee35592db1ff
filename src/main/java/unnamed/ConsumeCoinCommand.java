/*
 * Delivers the coin field of the server's JSON reply as an Integer; optInt turns a missing or
 * non-numeric field into 0.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;

import org.json.JSONObject;

class ConsumeCoinCommand extends ObjectRequestTask {

    ConsumeCoinCommand(Command command, LCCallback<Integer> callback){
        super(command, callback);
    }
    @Override
    protected void onResult(JSONObject object) throws LCException {
        deliver(callback,Integer.valueOf(object.optInt("coin")),null,command);
    }
}
