/*
 * Holds a Google Play purchase receipt as an LCReceipt. It keeps package name, token, purchase
 * state, order id, purchase time and product id, and serializes them to JSON under those same
 * keys. It reports its store name as "GooglePlay" and can ask the server for the matching
 * subscription.
 */
package as.leap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ReceiptVerifyCommand;

public class LCGooglePlayReceipt extends LCReceipt {
    private String packageName;
    private String token;
    private int purchaseState;
    private String orderId;
    private long purchaseTime;
    private String productId;

    public LCGooglePlayReceipt() {
        // Reading the package name from the application context requires LeapCloud to have its
        // context before a receipt is created; purchaseState starts at 0.
        this.packageName = LeapCloud.getApplicationContext().getPackageName();
        this.purchaseState = 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", this.packageName);
            // Unset fields such as a null token still go through put, so their keys depend on how
            // JSONObject handles null values.
            json.put("token", this.token);
            json.put("purchaseState", this.purchaseState);
            json.put("orderId", this.orderId);
            json.put("purchaseTime", this.purchaseTime);
            json.put("productId", this.productId);
            return json;
        } catch (JSONException e) {
            // JSONException is wrapped in an unchecked exception, so toJson declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    String getStoreName() {
        return "GooglePlay";
    }

    /**
     * Looks up the Google Play subscription of this receipt: its product id is the subscription id,
     * with its token (POST google/getSubscription). The callback gets the subscription as the store
     * gives it.
     */
    public void getSubscriptionInBackground(GetCallback<JSONObject> callback) {
        // Uses productId and token as currently set, so both should be assigned before this call.
        new ReceiptVerifyCommand(productId, token).submitAsync(callback);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
