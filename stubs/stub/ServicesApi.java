// Stand-in for the backend's endpoints for remote config, cloud functions, mail and search.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Endpoints for remote config, cloud functions, mail and search. */
public final class ServicesApi {

    /** The remote config: key -> value (JSON), set by a test or the example. */
    public static final Map<String, Object> configs = new ConcurrentHashMap<>();

    /**
     * Cloud functions by name: each gets the request body and gives back its result, sent as is
     * when it is a JSONObject or JSONArray, else as {"result": value}.
     */
    public static final Map<String, Function<JSONObject, Object>> functions = new ConcurrentHashMap<>();

    private ServicesApi() {
    }

    static void install(Backend b) {
        b.route("POST", "/2.0/cconfigs/keys", req -> {
            JSONArray keys = req.json().optJSONArray("keys");
            List<String> names = new ArrayList<>();
            if (keys == null) {
                names.addAll(configs.keySet());
            } else {
                for (int i = 0; i < keys.length(); i++) {
                    names.add(keys.getString(i));
                }
            }
            JSONArray reply = new JSONArray();
            for (String name : names) {
                if (configs.containsKey(name)) {
                    reply.put(new JSONObject().put("name", name).put("defaultValue", configs.get(name)));
                }
            }
            return Backend.Reply.json(reply);
        });

        b.route("POST", "/2.0/functions/([^/]+)", req -> {
            Function<JSONObject, Object> function = functions.get(req.group(1));
            if (function == null) {
                throw new Backend.Fail(404, 404, "no cloud function " + req.group(1));
            }
            Object result = function.apply(req.json());
            if (result instanceof JSONObject || result instanceof JSONArray) {
                return Backend.Reply.json(result);
            }
            return Backend.Reply.json(new JSONObject().put("result", result == null ? JSONObject.NULL : result));
        });

        b.route("POST", "/2.0/mails/sendByProvider", req -> {
            JSONObject mail = req.json();
            JSONObject provider = mail.optJSONObject("provider");
            if (mail.optString("templateName").isEmpty() || provider == null
                    || provider.optString("from").isEmpty()
                    || provider.optJSONArray("to") == null || provider.getJSONArray("to").length() == 0) {
                throw new Backend.Fail(400, 400, "templateName, from and to are required");
            }
            b.records("mails").add(mail);
            return Backend.Reply.json(new JSONObject().put("success", true));
        });

        b.route("POST", "/2.0/search/([^/]+)/_(search|count)", req -> {
            JSONObject body = req.json();
            boolean count = req.group(2).equals("count");
            if (count && (body.has("from") || body.has("size"))) {
                throw new Backend.Fail(400, 400, "_count does not support [from] or [size]");
            }
            List<JSONObject> hits = new ArrayList<>();
            for (String cls : req.group(1).split(",")) {
                for (JSONObject object : b.table(cls).values()) {
                    JSONObject view = ObjectsApi.view(object);
                    if (matches(body.optJSONObject("query"), view)) {
                        hits.add(view);
                    }
                }
            }
            if (count) {
                return Backend.Reply.json(new JSONObject().put("total", hits.size()));
            }
            hits.sort((x, y) -> (x.optString("createdAt") + x.optString("objectId"))
                    .compareTo(y.optString("createdAt") + y.optString("objectId")));
            String order = body.optString("order");
            if (!order.isEmpty()) {
                hits.sort((x, y) -> compareByOrder(order, x, y));
            }
            int from = Math.min(body.optInt("from", 0), hits.size());
            int to = body.has("size") ? Math.min(from + body.getInt("size"), hits.size()) : hits.size();
            JSONArray array = new JSONArray();
            for (JSONObject object : hits.subList(from, to)) {
                array.put(new JSONObject().put("doc", object));
            }
            return Backend.Reply.json(new JSONObject().put("total", hits.size()).put("hits", array));
        });
    }

    /** Compares two hits by the order's keys in turn ("a,-b": a ascending, then b descending);
     *  numbers by value, other values by their text, a missing value last. */
    private static int compareByOrder(String order, JSONObject x, JSONObject y) {
        for (String key : order.split(",")) {
            boolean descending = key.startsWith("-");
            String name = descending ? key.substring(1) : key;
            Object a = x.opt(name);
            Object b = y.opt(name);
            int result;
            if (a == null || b == null) {
                result = a == b ? 0 : a == null ? 1 : -1;
            } else {
                result = a instanceof Number && b instanceof Number
                        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                        : a.toString().compareTo(b.toString());
                result = descending ? -result : result;
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The query_string form: terms "value" or "field:value" (case-insensitive, a trailing "*" is a
     * prefix, "*" alone matches all); terms are OR-ed unless joined by "AND". A bare term is looked
     * up in "fields", else "default_field", else every field.
     */
    static boolean matches(JSONObject query, JSONObject object) throws JSONException {
        if (query == null || query.has("match_all")) {
            return true;
        }
        JSONObject queryString = query.optJSONObject("query_string");
        if (queryString == null) {
            throw new Backend.Fail(400, 400, "unsupported query " + query);
        }
        List<String> fields = new ArrayList<>();
        JSONArray fieldArray = queryString.optJSONArray("fields");
        if (fieldArray != null) {
            for (int i = 0; i < fieldArray.length(); i++) {
                fields.add(fieldArray.getString(i));
            }
        } else if (queryString.has("default_field")) {
            fields.add(queryString.getString("default_field"));
        }
        List<String> terms = new ArrayList<>(Arrays.asList(queryString.getString("query").trim().split("\\s+")));
        boolean and = terms.contains("AND");
        terms.removeIf(t -> t.equals("AND") || t.equals("OR"));
        boolean any = false;
        boolean all = true;
        for (String term : terms) {
            boolean hit = termMatches(term, fields, object);
            any |= hit;
            all &= hit;
        }
        return and ? all : any;
    }

    private static boolean termMatches(String term, List<String> fields, JSONObject object) {
        if (term.equals("*")) {
            return true;
        }
        List<String> where = fields;
        int colon = term.indexOf(':');
        if (colon > 0) {
            where = Arrays.asList(term.substring(0, colon));
            term = term.substring(colon + 1);
        }
        if (where.isEmpty()) {
            where = new ArrayList<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                where.add(keys.next());
            }
        }
        String wanted = term.toLowerCase(Locale.ROOT);
        boolean prefix = wanted.endsWith("*");
        if (prefix) {
            wanted = wanted.substring(0, wanted.length() - 1);
        }
        for (String field : where) {
            Object value = object.opt(field);
            if (value == null) {
                continue;
            }
            for (String word : String.valueOf(value).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (prefix ? word.startsWith(wanted) : word.equals(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }
}
