// Stand-in for the backend's endpoints for objects and queries (classes, query, batch).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Endpoints for objects and queries (classes, query, batch). */
public final class ObjectsApi {

    /** A request path inside a batch: "classes/<cls>" or "classes/<cls>/<id>", base optional. */
    private static final Pattern BATCH_PATH = Pattern.compile("(?:/?2\\.0/)?/?classes/([^/]+)(?:/([^/]+))?");

    /** Rows a query gives when it sends no limit. */
    static final int DEFAULT_LIMIT = 100;

    private ObjectsApi() {
    }

    static void install(Backend b) {
        b.route("POST", "/2\\.0/classes/([^/]+)/query", req -> Backend.Reply.json(query(b, req.group(1), req.json())));
        b.route("POST", "/2\\.0/classes/([^/]+)", req -> Backend.Reply.json(create(b, req.group(1), req.json())));
        b.route("PUT", "/2\\.0/classes/([^/]+)/([^/]+)", req -> {
            UsersApi.checkUserWrite(req, req.group(1), req.group(2));
            JSONObject answer = update(b, req.group(1), req.group(2), req.json());
            return Backend.Reply.json(answer == null ? new JSONObject().put("number", 0) : answer);
        });
        b.route("GET", "/2\\.0/classes/([^/]+)/([^/]+)", req -> {
            JSONObject object = b.table(req.group(1)).get(req.group(2));
            if (object == null) {
                throw new Backend.Fail(404, 101, "object not found");
            }
            return Backend.Reply.json(view(object));
        });
        b.route("DELETE", "/2\\.0/classes/([^/]+)/([^/]+)", req -> Backend.Reply.json(
                new JSONObject().put("number", b.table(req.group(1)).remove(req.group(2)) == null ? 0 : 1)));
        b.route("POST", "/2\\.0/batch", req -> Backend.Reply.json(batch(b, req.json().getJSONArray("requests"))));
    }

    /** Stores a new object made of the body's values; answers {objectId, createdAt}. */
    static JSONObject create(Backend b, String cls, JSONObject body) throws JSONException {
        JSONObject object = new JSONObject();
        apply(object, body);
        String id = b.newId();
        String now = b.now();
        object.put("objectId", id).put("createdAt", now).put("updatedAt", now);
        b.table(cls).put(id, object);
        return new JSONObject().put("objectId", id).put("createdAt", now);
    }

    /** Applies the body's values and operations to a stored object; answers {updatedAt}, or null
     *  when there is no such object. */
    static JSONObject update(Backend b, String cls, String id, JSONObject body) throws JSONException {
        JSONObject object = b.table(cls).get(id);
        if (object == null) {
            return null;
        }
        synchronized (object) {
            apply(object, body);
            object.put("updatedAt", b.now());
            return new JSONObject().put("updatedAt", object.getString("updatedAt"));
        }
    }

    /** Sets each value of body on object; {"__op":"Delete"} removes the key. */
    private static void apply(JSONObject object, JSONObject body) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
                continue;
            }
            Object value = body.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                String op = ((JSONObject) value).getString("__op");
                if (!op.equals("Delete")) {
                    throw new Backend.Fail(400, 107, "unsupported operation " + op);
                }
                object.remove(key);
            } else {
                object.put(key, value);
            }
        }
    }

    /** {"results": [...]} of the matching objects (oldest first), with "count" when asked. */
    static JSONObject query(Backend b, String cls, JSONObject body) throws JSONException {
        Object where = body.opt("where");
        JSONObject condition = where instanceof String ? new JSONObject((String) where)
                : where instanceof JSONObject ? (JSONObject) where : new JSONObject();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject object : b.table(cls).values()) {
            if (matches(object, condition)) {
                found.add(object);
            }
        }
        found.sort((x, y) -> x.optString("createdAt").compareTo(y.optString("createdAt")));
        int skip = body.optInt("skip", 0);
        int limit = body.has("limit") ? body.getInt("limit") : DEFAULT_LIMIT;
        JSONArray results = new JSONArray();
        for (int i = skip; i < found.size() && results.length() < limit; i++) {
            results.put(view(found.get(i)));
        }
        JSONObject answer = new JSONObject().put("results", results);
        if (body.optInt("count", 0) == 1) {
            answer.put("count", found.size());
        }
        return answer;
    }

    /**
     * Whether a stored object meets a where clause: each key must equal the value given, or, for
     * {"$in": [...]}, one of the values. Pointers are equal when class and id are.
     */
    private static boolean matches(JSONObject object, JSONObject where) throws JSONException {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object wanted = where.get(key);
            Object value = object.opt(key);
            if (wanted instanceof JSONObject && ((JSONObject) wanted).has("$in")) {
                JSONArray choices = ((JSONObject) wanted).getJSONArray("$in");
                boolean any = false;
                for (int i = 0; i < choices.length() && !any; i++) {
                    any = same(value, choices.get(i));
                }
                if (!any) {
                    return false;
                }
            } else if (!same(value, wanted)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof JSONObject && b instanceof JSONObject
                && "Pointer".equals(((JSONObject) a).optString("__type"))) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            return x.optString("className").equals(y.optString("className"))
                    && x.optString("objectId").equals(y.optString("objectId"));
        }
        return a.toString().equals(b.toString());
    }

    /** Runs each request of a batch; the answer holds one item per request, the request's own
     *  answer or {"error": {code, error}}. */
    static JSONArray batch(Backend b, JSONArray requests) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            Matcher path = BATCH_PATH.matcher(request.getString("path"));
            String method = request.getString("method");
            JSONObject answer;
            if (!path.matches()) {
                answer = error(107, "bad path " + request.getString("path"));
            } else if (method.equals("POST") && path.group(2) == null) {
                answer = create(b, path.group(1), request.optJSONObject("body") == null
                        ? new JSONObject() : request.getJSONObject("body"));
            } else if (method.equals("PUT") && path.group(2) != null) {
                answer = update(b, path.group(1), path.group(2), request.optJSONObject("body") == null
                        ? new JSONObject() : request.getJSONObject("body"));
            } else if (method.equals("DELETE") && path.group(2) != null) {
                answer = b.table(path.group(1)).remove(path.group(2)) == null ? null : new JSONObject();
            } else {
                answer = error(107, "bad request " + method + " " + request.getString("path"));
            }
            answers.put(answer == null ? error(101, "object not found") : answer);
        }
        return answers;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("error", message));
    }

    /** A copy of a stored object as the server shows it: without the password and the master key
     *  wrapped with it. */
    static JSONObject view(JSONObject object) throws JSONException {
        synchronized (object) {
            JSONObject copy = new JSONObject(object.toString());
            copy.remove("password");
            copy.remove("masterKey");
            return copy;
        }
    }
}
