/*
 * Fetches a JSON array of campaigns, turns each entry into a Campaign and delivers the list, or an
 * LCException, to the callback through the command.
 */
package unnamed;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import as.leap.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class CampaignListTask extends CallbackTask {

    private Command command;
    private LCCallback<List<Campaign>> callback;

    CampaignListTask(Command command, LCCallback<List<Campaign>> callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Network failures reach the same callback through the default error listener.
        requestArray(command, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                try {
                    List<Campaign> campaigns =  parseCampaigns(jsonArray);
                    deliver(callback, campaigns, null, command);
                } catch (LCException e) {
                    deliver(callback, null, e, command);
                }
            }
        }, callback);
    }

    /**
     * Parse campaign list.
     */
    public List<Campaign> parseCampaigns(JSONArray json) throws LCException {
        // An absent or empty array is reported as not found rather than as an empty list.
        if (json == null || json.length() == 0) {
            throw LCExceptionHandler.notFound();
        }

        List<Campaign> list = new ArrayList<Campaign>();
        int length = json.length();
        try {
            for (int i = 0; i < length; i++) {
                // Null entries are skipped, so an array like [obj, null, obj] yields two
                // campaigns.
                if (!json.isNull(i)) {
                    Campaign campaign =
                            Campaign.fromJSON(json.getJSONObject(i));
                    list.add(campaign);
                }
            }
        } catch (JSONException e) {
            // One malformed entry aborts the whole parse, and no partial list is delivered.
            throw LCExceptionHandler.parseJsonError(e);
        }

        return list;
    }
}
