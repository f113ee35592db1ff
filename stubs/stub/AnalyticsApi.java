// Stand-in for the backend's endpoints for the analytics server, payments and the store's receipt check (billing: answers unpaid).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints for the analytics server, payments and the store's receipt check (billing: answers unpaid).
 * <ul>
 * <li>The analytics server takes a batch {kind: [records]} and keeps each record in
 * {@code b.records(kind)}. It answers its own errors in the body of a 200 answer, where the
 * library's analytics commands read them: errorCode 400 for a batch it can't take, errorCode 503
 * while it is busy (it keeps the refused batches in {@code b.records("refused")}).</li>
 * <li>{@code payments} keeps each payment record of the array in {@code b.records("payment")}.</li>
 * <li>{@code IAP/Verify} and {@code google/getSubscription} stand in for the store: a token is
 * unpaid unless the test marked it paid ({@link #markPaid}).</li>
 * </ul>
 */
public final class AnalyticsApi {

    /** The record kinds of the usage analytics and of the game analytics. */
    static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "Session", "PageView", "customEvent", "NewUser", "Mission", "Item", "Reward"));

    private static final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private static volatile boolean busy;

    private AnalyticsApi() {
    }

    /** The store's stand-in: the purchase behind this token was paid. */
    public static void markPaid(String token) {
        paidTokens.add(token);
    }

    /** While busy, the analytics server takes no batch (errorCode 503 in a 200 answer). */
    public static void setBusy(boolean busy) {
        AnalyticsApi.busy = busy;
    }

    static void install(Backend b) {
        b.route("POST", "/2.0/analytics/at", req -> {
            JSONObject batch = req.json();
            if (busy) {
                b.records("refused").add(batch);
                return analyticsError(503, "the analytics server is busy");
            }
            String appId = req.header("X-LAS-AppId");
            // The whole batch is checked before any record is kept.
            for (Iterator<String> kinds = batch.keys(); kinds.hasNext(); ) {
                String kind = kinds.next();
                JSONArray records = batch.optJSONArray(kind);
                if (!KINDS.contains(kind) || records == null) {
                    return analyticsError(400, "unknown record kind " + kind);
                }
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record == null || !appId.equals(record.optString("appId")) || record.optString("uuid").isEmpty()) {
                        return analyticsError(400, "invalid " + kind + " record");
                    }
                }
            }
            int count = 0;
            for (Iterator<String> kinds = batch.keys(); kinds.hasNext(); ) {
                String kind = kinds.next();
                JSONArray records = batch.getJSONArray(kind);
                for (int i = 0; i < records.length(); i++) {
                    b.records(kind).add(records.getJSONObject(i));
                    count++;
                }
            }
            return Backend.Reply.json(new JSONObject().put("count", count));
        });

        b.route("POST", "/2.0/payments", req -> {
            JSONArray payments = req.jsonArray();
            String appId = req.header("X-LAS-AppId");
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.optJSONObject(i);
                if (payment == null || !appId.equals(payment.optString("appId"))
                        || payment.optString("productId").isEmpty() || payment.optString("channel").isEmpty()
                        || payment.optInt("status", -1) < 0 || payment.optInt("status", -1) > 3) {
                    throw new Backend.Fail(400, 400, "invalid payment record");
                }
            }
            for (int i = 0; i < payments.length(); i++) {
                b.records("payment").add(payments.getJSONObject(i));
            }
            return Backend.Reply.json(new JSONObject().put("count", payments.length()));
        });

        b.route("POST", "/2.0/IAP/Verify", req -> {
            JSONObject receipt = req.json();
            if (receipt.optString("token").isEmpty() || receipt.optString("productId").isEmpty()) {
                throw new Backend.Fail(400, 400, "token and productId are required");
            }
            b.records("receipt").add(receipt);
            return Backend.Reply.json(new JSONObject().put("success", paidTokens.contains(receipt.getString("token"))));
        });

        b.route("POST", "/2.0/google/getSubscription", req -> {
            JSONObject query = req.json();
            // Here paymentState is only ever 1 (token marked paid) or 0; Google Play can also
            // answer 2 for a free trial and 3 for a pending deferred upgrade or downgrade, which
            // this stub never gives.
            String token = query.optString("token");
            if (token.isEmpty() || query.optString("subscriptionId").isEmpty()) {
                throw new Backend.Fail(400, 400, "subscriptionId and token are required");
            }
            // paymentState as the store gives it: 0 pending, 1 received.
            return Backend.Reply.json(new JSONObject()
                    .put("packageName", query.optString("packageName"))
                    .put("subscriptionId", query.getString("subscriptionId"))
                    .put("token", token)
                    .put("paymentState", paidTokens.contains(token) ? 1 : 0));
        });
    }

    private static Backend.Reply analyticsError(int code, String message) throws Exception {
        return Backend.Reply.json(new JSONObject().put("errorCode", code).put("errorMessage", message));
    }
}
