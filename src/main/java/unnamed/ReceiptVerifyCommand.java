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

/**
 * Verifies purchase receipts (OTHER) or fetches a subscription (INFO) with a POST.
 */
public class ReceiptVerifyCommand extends Command {

    private LCReceipt receipt;
    private String subscriptionId;
    private String token;

    public ReceiptVerifyCommand(LCReceipt receipt){
        super(Action.OTHER);
        this.receipt=receipt;
        validate();
    }

    public ReceiptVerifyCommand(String subscriptionId,String token) {
        super(Action.INFO);
        this.subscriptionId = subscriptionId;
        this.token = token;
        validate();
    }

    @Override
    String getBody() {
        // Only OTHER sends the receipt; any other action sends subscription fields.
        if (action == Action.OTHER) {
            return LCUtils.getString(receipt.toJson());
        } else {
            JSONDelegate jsonDelegate = null;
            jsonDelegate =  new JSONDelegate();
            // putIfNotNull leaves out any null field instead of writing it.
            jsonDelegate.putIfNotNull("packageName", LeapCloud.getApplicationContext().getPackageName());
            jsonDelegate.putIfNotNull("subscriptionId", subscriptionId);
            jsonDelegate.putIfNotNull("token", token);
            return jsonDelegate.buildString();
        }
    }

    @Override
    String getUrl() {
        String endPoint = getBaseUrl();
        // Any action except OTHER goes to the subscription endpoint, though validate and submit
        // handle only INFO.
        if (action == Action.OTHER)
            endPoint+="IAP/Verify";
        else
            endPoint+="google/getSubscription";
        return endPoint;
    }

    @Override
    void handleResponse(JSONObject jsonObject) throws LCException {
        this.exception = Validator.validate(jsonObject);
        if(this.exception==null) result=jsonObject;
        deliverResult(result,exception);
    }

    @Override
    int getMethod() {
        return 1; // POST
    }

    /**
     * Only the fields of the chosen action are checked; other actions pass with no checks.
     */
    void validate() {
        if (action == Action.OTHER) {
            Validator.assertNotNull(receipt, "Receipt");
        } else if (action == Action.INFO) {
            Validator.assertNotNull(subscriptionId, "subscriptionId");
            Validator.assertNotNull(token, "token");
        }
    }

    @Override
    public void submit(LCCallback callback) {
        if (action == Action.OTHER) {
            new VerifyReceiptCommand(this,callback).execute();
        } else if (action == Action.INFO) {
            new JsonResultTask(this, callback).execute();
        }
    }
}
