package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs a JSON array of payment records to the payments endpoint.
 */
public class PaymentSaveCommand extends Command {

    private JSONArray payments;

    public PaymentSaveCommand(JSONArray payments) {
        super(Action.SAVE);
        this.payments = payments;
        validate();
    }

    @Override
    String getBody() {
        // The array is sent as given, with no validation.
        return LCUtils.getString(payments);
    }

    @Override
    String getUrl() {
        return getBaseUrl() + "payments";
    }

    @Override
    void handleResponse(JSONObject jsonObject) throws LCException {
        this.exception = Validator.validate(jsonObject);
        if (this.exception == null) result = jsonObject;
        deliverResult(result, exception);
    }

    @Override
    int getMethod() {
        return 1; // POST
    }

    void validate() {

    }

    /**
     * Does nothing; no task is started for this command.
     */
    @Override
    public void submit(LCCallback<?> callback) {
    }
}
