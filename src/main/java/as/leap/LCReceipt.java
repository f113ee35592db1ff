package as.leap;

import org.json.JSONObject;

import unnamed.ReceiptVerifyCommand;

/**
 * A purchase receipt of a store. The server checks it with the store; the client checks nothing.
 */
public abstract class LCReceipt {

    public abstract JSONObject toJson();

    /**
     * This is package-private, so only subclasses inside as.leap can supply the store name.
     */
    abstract String getStoreName();

    /**
     * Asks the server to check this receipt with its store (POST IAP/Verify). The callback gets
     * null when the store confirms the purchase, otherwise the error.
     */
    public void verifyInBackground(VerifyReceiptCallback callback) {
        new ReceiptVerifyCommand(this).submitAsync(callback);
    }
}
