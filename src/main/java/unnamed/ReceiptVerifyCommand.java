/*
 * Posts either a purchase receipt for verification or a subscription lookup, depending on which
 * constructor ran. The receipt constructor fixes the operation to OTHER and the subscription
 * constructor fixes it to INFO. Every later method branches on that value to choose the URL, the
 * body and the task that submit starts. validate checks only the fields of the chosen mode.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCReceipt;
import as.leap.LeapCloud;
import as.leap.exception.LCException;
import as.leap.utils.JSONDelegate;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

public class ReceiptVerifyCommand extends Command {

    private LCReceipt receipt;
    private String subscriptionId;
    private String token;

    public ReceiptVerifyCommand(LCReceipt receipt){
        super(Operation.OTHER);
        this.receipt=receipt;
        validate();
    }

    public ReceiptVerifyCommand(String subscriptionId,String token) {
        super(Operation.INFO);
        this.subscriptionId = subscriptionId;
        this.token = token;
        validate();
    }

    @Override
    public String getRequestBody() {
        // Receipt mode sends the receipt's own JSON unchanged.
        if (operation == Operation.OTHER) {
            return LCUtils.getString(receipt.toJson());
        } else {
            JSONDelegate jsonDelegate = null;
            jsonDelegate =  new JSONDelegate();
            // Subscription mode sends the app's package name, read from the application context,
            // together with the subscription id and the token.
            jsonDelegate.putIfNotNull("packageName", LeapCloud.getApplicationContext().getPackageName());
            jsonDelegate.putIfNotNull("subscriptionId", subscriptionId);
            jsonDelegate.putIfNotNull("token", token);
            return jsonDelegate.buildString();
        }
    }

    @Override
    public String getRequestUrl() {
        String endPoint = getBaseUrl();
        // Any operation other than OTHER goes to the subscription URL.
        if (operation == Operation.OTHER)
            endPoint+="IAP/Verify";
        else
            endPoint+="google/getSubscription";
        return endPoint;
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);
        if(this.error==null) result=jsonObject;
        checkResponse(result,error);
    }

    @Override
    public int getRequestMethod() {
        // 1 is the value of Volley's Request.Method.POST.
        return 1; // POST
    }

    void validate() {
        if (operation == Operation.OTHER) {
            Validator.assertNotNull(receipt, "Receipt");
        } else if (operation == Operation.INFO) {
            // A subscription lookup needs both the id and the token.
            Validator.assertNotNull(subscriptionId, "subscriptionId");
            Validator.assertNotNull(token, "token");
        }
    }

    @Override
    public void submit(LCCallback callback) {
        if (operation == Operation.OTHER) {
            new VerifyReceiptCommand(this,callback).execute();
        } else if (operation == Operation.INFO) {
            new JsonResultTask(this, callback).execute();
        }
    }
}
