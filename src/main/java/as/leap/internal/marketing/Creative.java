/*
 * Parses one creative of a campaign from the JSON value stored under its objectId in a campaign's
 * "creativeList". The "content" block supplies the phone and tablet URLs, and the "size" block
 * supplies their heights and widths. Either block may be absent, which leaves URLs null and sizes
 * 0. When a block is present but lacks the phone or tablet entry or one of its fields, the
 * JSONException is rethrown through LCExceptionHandler.parseJsonError and propagates out of
 * Campaign.fromJSON as well.
 */
package as.leap.internal.marketing;

import as.leap.exception.LCExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Creative {
    private String objectId;
    private String position;
    private String phoneUrl;
    private String tabletUrl;
    private int phoneHeight;
    private int phoneWidth;
    private int tabletHeight;
    private int tabletWidth;

    public String getObjectId() {
        return objectId;
    }

    public String getPosition() {
        return position;
    }

    public String getPhoneUrl() {
        return phoneUrl;
    }

    public String getTabletUrl() {
        return tabletUrl;
    }

    public int getPhoneHeight() {
        return phoneHeight;
    }

    public int getPhoneWidth() {
        return phoneWidth;
    }

    public int getTabletHeight() {
        return tabletHeight;
    }

    public int getTabletWidth() {
        return tabletWidth;
    }

    public static Creative fromJSON(String objectId, JSONObject json) {
        // A null id or body returns null, which Campaign.fromJSON uses to skip the entry.
        if (objectId == null || json == null) {
            return null;
        }
        Creative creative = new Creative();
        // optString gives an empty string when "position" is missing instead of failing.
        creative.position = json.optString("position");
        JSONObject content = json.optJSONObject("content");
        if (content!=null) {
            try {
                creative.phoneUrl = content.getJSONObject("phone").getString("url");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
            try {
                creative.tabletUrl = content.getJSONObject("tablet").getString("url");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
        JSONObject size = json.optJSONObject("size");
        if (size != null) {
            try {
                // For example, a size of {"phone":{"height":100}} with no "width" throws here
                // rather than yielding a creative with width 0.
                JSONObject phone = size.getJSONObject("phone");
                int phoneHeight = phone.getInt("height");
                int phoneWidth = phone.getInt("width");
                creative.phoneHeight = phoneHeight;
                creative.phoneWidth = phoneWidth;
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
            try {
                JSONObject tablet = size.getJSONObject("tablet");
                int tabletHeight = tablet.getInt("height");
                int tabletWidth = tablet.getInt("width");
                creative.tabletHeight = tabletHeight;
                creative.tabletWidth = tabletWidth;
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
        // The objectId comes from the map key, not from the creative's own JSON.
        creative.objectId = objectId;
        return creative;
    }
}
