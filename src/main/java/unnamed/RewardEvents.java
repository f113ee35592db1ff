/*
 * create fills the base fields through BaseRequestParams with a fresh uuid, the current time, a
 * duration of 0 and no upgraded or newUser flag, then adds the payment and reward fields and wraps
 * the map in a JSONObject.
 */
package unnamed;

import as.leap.LCInstallation;
import as.leap.LeapCloud;
import as.leap.utils.LCUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the record of a reward the game gives for a payment; the transaction fields are named as
 * in the payment records.
 */
public class RewardEvents {

    private static final BaseRequestParams params = new BaseRequestParams();

    public static JSONObject create(String orderId, String productId, String title, String paySource,
                                    long priceAmount, String priceCurrency, long virtualCurrencyAmount,
                                    String sessionId, String mission, String rewardTypeInfo) {
        Map<String, Object> record = params.buildBaseParams(LCUtils.getUUID(), LeapCloud.getApplicationContext(),
                System.currentTimeMillis(), 0, null, null, LCInstallation.getCurrentInstallationId());
        // orderId is sent under the key transactionId. Every field below is put even when null,
        // unlike ItemEvents, which leaves out a null type or mission.
        record.put("transactionId", orderId);
        record.put("productId", productId);
        record.put("title", title);
        record.put("paySource", paySource);
        record.put("priceAmount", priceAmount);
        record.put("priceCurrency", priceCurrency);
        record.put("virtualCurrencyAmount", virtualCurrencyAmount);
        record.put("sessionId", sessionId);
        record.put("mission", mission);
        record.put("rewardType", rewardTypeInfo);
        return new JSONObject(record);
    }
}
