/*
 * Posts an LCEmail's JSON to the send-by-provider mail endpoint. At construction it checks that
 * the email has a template name, a sender and at least one recipient.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCEmail;
import as.leap.exception.LCException;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

public class EmailCommand extends Command {
  private LCEmail email;

  public EmailCommand(LCEmail email) {
    super(Operation.OTHER);
    this.email = email;
    validate();
  }

  @Override
  public String getRequestUrl() {
    return getBaseUrl() + "mails/sendByProvider";
  }

  @Override
  public int getRequestMethod() {
    return Request.Method.POST;
  }

  void validate() {
    // Each missing field throws during construction, so no request is built for an incomplete
    // email.
    Validator.assertNotNull(email.getTemplateName(), "templateName");

    Validator.assertNotNull(email.getFrom(), "from");

    if (email.getTos().isEmpty()) {
      throw new NullPointerException("to can not be empty.");
    }
  }

  @Override
  public String getRequestBody() {
    return LCUtils.getString(email.toJson());
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    error = Validator.validate(resultJSON);
    if (error == null) {
      result = resultJSON;
    }
    checkResponse(result, error);
  }

  @Override
  public void submit(LCCallback callback) {
    // Execution goes through VerifyReceiptCommand, which is given this command and the callback.
    VerifyReceiptCommand task = new VerifyReceiptCommand(this, callback);
    task.execute();
  }

}
