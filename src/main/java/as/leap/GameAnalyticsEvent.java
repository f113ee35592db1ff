/*
 * Gathers mission, item and reward records into a static FileCache, one file per record, with the
 * kind placed in the file name. When the dispatcher calls onEvent, up to 50 cached files are read
 * and grouped by kind into one JSON object. That object is sent as an AnalyticsEventCommand
 * through RequestManager. The response listener decides whether that exact batch of files is
 * deleted.
 */
package as.leap;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandles;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsEventCommand;
import unnamed.FileCache;
import unnamed.RequestManager;

/**
 * Queues the game records (missions, items, rewards) on disk and, when the dispatcher fires, sends
 * them to the analytics server in one batch keyed by kind: {"Mission":[..],"Item":[..],"Reward":[..]}.
 */
public class GameAnalyticsEvent extends EventAdapter {

    private static final String TAG = GameAnalyticsEvent.class.getName();

    private static final String MISSION = "Mission";
    private static final String ITEM = "Item";
    private static final String REWARD = "Reward";

    /**
     * This single static cache is shared by the add methods, onEvent and getCache, and it is built
     * when the class loads.
     */
    private static FileCache cache = new FileCache(LeapCloud.getCacheDir("GameAnalyticsCache"), 2 * 1024 * 1024, 500);

    GameAnalyticsEvent() {
    }

    static void addMission(JSONObject mission) {
        cacheEvent(MISSION, mission);
    }

    static void addItem(JSONObject item) {
        cacheEvent(ITEM, item);
    }

    static void addReward(JSONObject reward) {
        cacheEvent(REWARD, reward);
    }

    /**
     * The kind goes into the file name, where onEvent reads it back.
     */
    private static File cacheEvent(String kind, JSONObject data) {
        ILCCache.Entry entry = ILCCache.Entry.createEntry(kind, "2.0");
        entry.mData = data.toString();
        return cache.write(entry);
    }

    /**
     * An unreadable file is skipped here; onEvent still removes it with the batch once sent.
     */
    private static JSONObject buildPayload(List<File> files) {
        JSONObject payload = new JSONObject();
        for (File file : files) {
            LCLog.logger.info(TAG, "[Load]" + file.getName());
            JSONObject record = FileHandles.absolute(file).tryReadJSONObject();
            if (record == null) {
                continue;
            }
            String kind;
            // The kind is found by a substring match in the order Mission, Item, Reward; a name
            // containing none of them is skipped. For example, a name containing "Item" gives
            // "Item".
            if (file.getName().contains(MISSION)) {
                kind = MISSION;
            } else if (file.getName().contains(ITEM)) {
                kind = ITEM;
            } else if (file.getName().contains(REWARD)) {
                kind = REWARD;
            } else {
                continue;
            }
            try {
                // append creates the array on the first record of a kind and adds to it after
                // that, so two missions give {"Mission":[m1,m2]}.
                payload.append(kind, record);
            } catch (JSONException e) {
                LCLog.e(TAG, "encode game records error");
            }
        }
        return payload;
    }

    /**
     * The files are removed once the server took them, or when it refused them as invalid (400);
     * any other failure keeps them for the next flush.
     */
    @Override
    public void onEvent(Object evt) {
        // At most 50 files go out per flush, and any others wait for a later one. The final list
        // is what both listeners delete, so records cached after this read are not removed with
        // the batch.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        // If every file was skipped, the payload is an empty object and is still sent.
        JSONObject payload = buildPayload(files);
        if (payload == null) {
            return;
        }
        final Command command = new AnalyticsEventCommand(null, payload);
        command.withDefaultTimeout();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    command.parse(response);
                    LCLog.logger.info(TAG, "send game analytics successfully");
                    cache.deleteFiles(files);
                } catch (LCException e) {
                    LCLog.logger.error(TAG, "fail to send game analytics: " + e.getMessage());
                    if (e.getCode() == 400) {
                        cache.deleteFiles(files);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error never reaches the 400 check in the response listener, so the
                // files stay for the next flush.
                LCLog.logger.error(TAG, "fail to send game analytics: "
                        + LCExceptionHandler.volleyError(error).getMessage());
            }
        };
        RequestManager.getInstance().sendJsonObject(command, listener, errorListener);
    }

    /**
     * Hands out the shared cache itself, so writes or deletes made through it change what onEvent
     * reads.
     */
    static FileCache getCache() {
        return cache;
    }
}
