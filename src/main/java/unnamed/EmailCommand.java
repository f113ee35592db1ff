package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCEmail;
import as.leap.exception.LCException;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONObject;

public class EmailCommand extends Command {
  private LCEmail email;

  public EmailCommand(LCEmail email) {
    super(a.OTHER);
    this.email = email;
    af();
  }

  @Override
  String b() {
    String path = e() + "mails/sendByProvider";

    return path;
  }

  @Override
  int c() {
    return 1;
  }

  /**
   * Template name and sender must be non-null, and the recipient list must have at least one
   * entry.
   */
  void af() {
    Validator.assertNotNull(email.getTemplateName(), "templateName");

    Validator.assertNotNull(email.getFrom(), "from");

    if (email.getTos().isEmpty()) {
      throw new NullPointerException("to can not be empty.");
    }
  }

  @Override
  String a() {
    return LCUtils.getString(email.a());
  }

  @Override
  void a(JSONObject resultJSON) throws LCException {
    c = Validator.validate(resultJSON);
    if (c == null) {
      d = resultJSON;
    }
    a(d, c);
  }

  @Override
  public void submit(LCCallback callback) {
    VerifyReceiptCommand task = new VerifyReceiptCommand(this, callback);
    task.execute();
  }

}
