// Stand-in for the backend's endpoints for in-app campaigns, their statistics and creatives.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** Endpoints for in-app campaigns, their statistics and creatives. */
public final class MarketingApi {

    /** The campaigns `marketing/in-app` answers: objectId -> campaign JSON, set by a test or the example. */
    public static final Map<String, JSONObject> campaigns = new ConcurrentHashMap<>();

    /** The creatives' HTML pages, served at {host}/creatives/{name}: name -> HTML. */
    public static final Map<String, String> pages = new ConcurrentHashMap<>();

    private MarketingApi() {
    }

    static void install(Backend b) {
        // The campaigns updated after lastUpdTime (all of them without it), for the installation asking.
        b.route("POST", "/2.0/marketing/in-app", req -> {
            JSONObject body = req.json();
            if (body.optString("installId").isEmpty()) {
                throw new Backend.Fail(400, 1, "installId is missing");
            }
            long since = body.optLong("lastUpdTime", 0);
            JSONArray reply = new JSONArray();
            for (JSONObject campaign : campaigns.values()) {
                if (since == 0 || updatedAt(campaign) > since) {
                    reply.put(campaign);
                }
            }
            return Backend.Reply.json(reply);
        });

        b.route("POST", "/2.0/marketing/stat", req -> {
            JSONObject stat = req.json();
            if (!campaigns.containsKey(stat.optString("campaignId"))) {
                throw new Backend.Fail(404, 404, "no campaign " + stat.optString("campaignId"));
            }
            b.records("marketing/stat").add(stat);
            return Backend.Reply.json(new JSONObject().put("createdAt", b.now()));
        });

        b.openRoute("GET", "/creatives/([^/]+)", req -> {
            String html = pages.get(req.group(1));
            if (html == null) {
                throw new Backend.Fail(404, 404, "no creative " + req.group(1));
            }
            return Backend.Reply.bytes(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
    }

    private static long updatedAt(JSONObject campaign) throws Exception {
        String date = campaign.optString("updatedAt", campaign.optString("createdAt"));
        if (date.isEmpty()) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }
}
