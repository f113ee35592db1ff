/*
 * Each public method builds the shared part of its record through buildRecord, then adds the field
 * of its own action and wraps the map in a JSONObject. buildRecord fills the base fields from
 * BaseRequestParams with a fresh uuid, the current time, a duration of 0 and no upgraded or
 * newUser flag, then adds the item fields. A null from buildRecord is passed straight back to the
 * caller.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.LCInstallation;
import as.leap.LeapCloud;
import as.leap.utils.LCUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the records of the items a player buys, uses or gets from the game. An item without an id
 * gives null: nothing is sent.
 */
public class ItemEvents {

    /**
     * One shared helper for all calls; it has no fields and only returns new maps.
     */
    private static final BaseRequestParams params = new BaseRequestParams();

    public static JSONObject purchase(String itemId, String itemType, int itemCount, long virtualCash,
                                      String sessionId, String mission) {
        Map<String, Object> record = buildRecord("purchase", itemId, itemType, itemCount, sessionId, mission);
        if (record == null) {
            return null;
        }
        record.put("virtualCurrencyAmount", virtualCash);
        return new JSONObject(record);
    }

    public static JSONObject use(String itemId, String itemType, int itemCount, String sessionId,
                                 String mission) {
        Map<String, Object> record = buildRecord("use", itemId, itemType, itemCount, sessionId, mission);
        if (record == null) {
            return null;
        }
        return new JSONObject(record);
    }

    public static JSONObject systemReward(String itemId, String itemType, int itemCount, String receiveWay,
                                          String sessionId, String mission) {
        Map<String, Object> record = buildRecord("systemReward", itemId, itemType, itemCount, sessionId, mission);
        if (record == null) {
            return null;
        }
        if (receiveWay != null) {
            record.put("receiveWay", receiveWay);
        }
        return new JSONObject(record);
    }

    private static Map<String, Object> buildRecord(String action, String itemId, String itemType, int itemCount,
                                                   String sessionId, String mission) {
        // TextUtils.isEmpty is true for both null and "", so either gives no record.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        Map<String, Object> record = params.buildBaseParams(LCUtils.getUUID(), LeapCloud.getApplicationContext(),
                System.currentTimeMillis(), 0, null, null, LCInstallation.getCurrentInstallationId());
        record.put("action", action);
        record.put("itemId", itemId);
        if (itemType != null) {
            record.put("itemType", itemType);
        }
        // itemCount is put even when 0 and sessionId even when null, while a null itemType or
        // mission is left out of the map.
        record.put("itemCount", itemCount);
        record.put("sessionId", sessionId);
        if (mission != null) {
            record.put("mission", mission);
        }
        return record;
    }
}
