package unnamed;

import android.content.Context;

import as.leap.LCInstallation;
import as.leap.LCUser;
import as.leap.LeapCloud;
import as.leap.utils.DeviceInfo;
import as.leap.utils.LCUtils;
import as.leap.utils.ManifestInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields every analytics record carries: the app, the device, the installation, the user and
 * the time. Subclasses add the fields of their own record.
 */
class BaseRequestParams {

    /**
     * Times are sent in the date format of the REST server.
     */
    String formatTime(long ms) {
        return LCUtils.dateToString(new Date(ms));
    }

    /**
     * The base fields plus the record's uuid and duration.
     */
    Map<String, Object> buildBaseParams(String uuid, Context context, long timestamp, long duration,
                                        Boolean upgraded, Boolean newUser, String installationId) {
        // The base map is built fresh on each call and then copied with the uuid and duration
        // added.
        return createRequestParams(uuid, duration,
                createBaseParams(context, upgraded, newUser, timestamp, installationId));
    }

    /**
     * The upgraded and newUser flags are sent only when known.
     */
    Map<String, Object> createBaseParams(Context context, Boolean upgraded, Boolean newUser,
                                         long timestamp, String installationId) {
        // A new map on every call, so callers may add their own record's fields to it.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", LeapCloud.getApplicationId());
        params.put("national", DeviceInfo.getNational());
        params.put("os", DeviceInfo.getDeviceType());
        String userId = LCUser.getCurrentUserId();
        if (userId != null) {
            params.put("userId", userId);
        }
        // appUserId is the installation id passed in; userId above is left out when there is no
        // current user id.
        params.put("appUserId", installationId);
        params.put("channel", LCInstallation.getCurrentChannel());
        // May be null when the package manager does not know the app.
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        params.put("timestamp", formatTime(timestamp));
        if (upgraded != null) {
            params.put("upgraded", upgraded);
        }
        if (newUser != null) {
            params.put("newUser", newUser);
        }
        return params;
    }

    /**
     * A new map: the base map stays as it is, so it can be reused for the next record.
     */
    Map<String, Object> createRequestParams(String uuid, long duration, Map<String, Object> baseParams) {
        // Copying keeps baseParams unchanged whatever is added to the result.
        Map<String, Object> params = new HashMap<>(baseParams);
        params.put("uuid", uuid);
        params.put("duration", duration);
        return params;
    }
}
