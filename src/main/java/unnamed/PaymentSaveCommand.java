/*
 * Posts a JSON array of payments to the payments endpoint and keeps any reply that passes
 * Validator.validate as its result. Its validate checks nothing, and submit starts no task.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSaveCommand extends Command {

    private JSONArray payments;

    public PaymentSaveCommand(JSONArray payments) {
        super(Operation.SAVE);
        this.payments = payments;
        validate();
    }

    @Override
    public String getRequestBody() {
        // The array itself is the whole body; it is not wrapped in an object.
        return LCUtils.getString(payments);
    }

    @Override
    public String getRequestUrl() {
        return getBaseUrl() + "payments";
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);
        if (this.error == null) result = jsonObject;
        checkResponse(result, error);
    }

    @Override
    public int getRequestMethod() {
        return 1; // POST
    }

    void validate() {

    }

    @Override
    public void submit(LCCallback<?> callback) {
    }
}
