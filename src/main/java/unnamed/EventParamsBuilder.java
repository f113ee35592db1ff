/*
 * Builds the flat parameter map for one analytics event. It combines the caller's arguments with
 * values read from the app, device, current user and current installation. Optional entries are
 * added only when present, and a missing installation channel stops the build with an exception.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import as.leap.LCInstallation;
import as.leap.LCUser;
import as.leap.LeapCloud;
import as.leap.exception.LCExceptionHandler;
import as.leap.utils.DeviceInfo;
import as.leap.utils.ManifestInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventParamsBuilder extends BaseRequestParams{
    public EventParamsBuilder() { }

    /**
     * Returns a new map on each call. A count of 0 or less leaves the count key out, and both
     * timestamps go through the inherited formatTime.
     */
    public Map<String, Object> buildEventParams(String uniqueDeviceId, Context context,
                                      String eventId, long count, long timestamp, Map<String, String> attrs) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("uuid", uniqueDeviceId);
        eventParams.put("appId", LeapCloud.getApplicationId());
        eventParams.put("national", DeviceInfo.getNational());
        /** 自定义的事件名 */
        eventParams.put("eventId", eventId);
        eventParams.put("os", DeviceInfo.getDeviceType());
        String userId = LCUser.getCurrentUserId();
        if (userId != null) {
            eventParams.put("userId", userId);
        }
        /** 可选 */
        if (count > 0) {
            eventParams.put("count", count);
        }
        /** unique id for installation */
        eventParams.put("appUserId", LCInstallation.getCurrentInstallationId());
        /** 用户创建时间 */
        Date userCreateTime = LCInstallation.getCurrentCreatedTime();
        if (userCreateTime != null) {
            eventParams.put("userCreateTime", formatTime(userCreateTime.getTime()));
        }
        String channel = LCInstallation.getCurrentChannel();
        // An empty or null channel throws before the map is returned, so the caller never receives
        // a partial map.
        if (TextUtils.isEmpty(channel)) {
            throw LCExceptionHandler.channelNotSetUp();
        }
        eventParams.put("channel", channel);
        eventParams.put("appVersion", ManifestInfo.getAppVersion(context));
        eventParams.put("timestamp", formatTime(timestamp));
        // An empty attribute map is treated like null and leaves attrs out.
        if (attrs != null && !attrs.isEmpty()) {
            JSONObject jsonParams = new JSONObject(attrs);
            eventParams.put("attrs", jsonParams);
        }
        return eventParams;
    }
}
