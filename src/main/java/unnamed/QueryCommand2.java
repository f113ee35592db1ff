package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCESQuery;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询
 */
public class QueryCommand2<T extends LCObject> extends Command {

  private LCESQuery<T> query;

  public QueryCommand2(a command, LCESQuery<T> query) {
    super(command);
    this.query = query;
    af();
  }

  @Override
  String a() {
    JSONObject params = null;
    try {
      params = query.a();
      // u() commands drop "from" and "size" before sending.
      if (u()) {
        params.remove("from");
        params.remove("size");
      }
    } catch (JSONException e) {
      throw LCExceptionHandler.encodeJsonError("query", e);
    }

    return LCUtils.getString(params);
  }

  @Override
  String b() {
    // Example: class "Note" gives ".../search/Note/_count" for u() and ".../search/Note/_search"
    // otherwise.
    String path = e() +
        "search/" + query.c();
    if (u()) {
      path += "/_count";
    } else {
      path += "/_search";
    }

    return path;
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
  int c() {
    return 1;
  }

  void af() {
    Validator.assertNotNull(query, "Query");
    // An empty class name throws before the query content is checked.
    if (TextUtils.isEmpty(query.c())) {
      throw LCExceptionHandler.missingClassName();
    }
    if (!query.b()) {
      throw new RuntimeException("query should not be empty");
    }
  }

  public void submit(LCCallback callback) {
    // u() is checked before s(); a command matching neither does nothing on submit.
    if (u()) {
      CountTask task = new CountTask(this, callback);
      task.execute();
    }
    else if (s()) {
      QueryTask task = new QueryTask(query, this, callback);
      task.execute();
    }
  }

}
