/*
 * Plugs an object list into BatchTask. A batch size is accepted only when it equals the item
 * count, each per-item result marks the object at the same index dirty, and the whole batch
 * reports a null-result success.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BatchObjectCommand<T extends LCObject> extends BatchTask {
    private List<T> items;
    BatchObjectCommand(List<T> items, Command command, LCCallback<Integer> callback){
        super(command, callback);
        this.items=items;
    }
    @Override
    boolean isBatchSizeValid(int size) {
        return items.size()==size ;
    }
    @Override
    void onItem(int index, JSONObject jsonObject) {
        T obj = items.get(index);
        obj.setDirty(true);
    }

    @Override
    void onResults(JSONArray response) {
        deliver(callback, null, null, command);
    }
}
