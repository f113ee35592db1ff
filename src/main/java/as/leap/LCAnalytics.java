package as.leap;

import android.app.Activity;

import as.leap.utils.LCUtils;
import as.leap.utils.PreferencesUtils;

import java.util.Map;

import org.json.JSONObject;

import unnamed.AnalyticsSession;
import unnamed.EventParamsBuilder;

/**
 * The usage analytics of an app: call onResume and onPause from each activity, onPageStart and
 * onPageEnd around each page, and onEvent for the app's own events. The records are queued on disk
 * and sent to the analytics server. A session ends when the app stays paused longer than the
 * session timeout; the next resume starts a new one.
 */
public class LCAnalytics {

    /**
     * Volatile, so a switch made on one thread is seen by the next call on any other.
     */
    private static volatile boolean enabled = true;

    /**
     * Made on first use by getSession. getSessionId reads it once into a local, so its null check
     * and its call see the same session.
     */
    private static AnalyticsSession session;

    private LCAnalytics() {
    }

    /**
     * On by default. While off, nothing is recorded.
     */
    public static void setAnalyticsEnabled(boolean enabled) {
        LCAnalytics.enabled = enabled;
    }

    /**
     * How long (ms) the app may stay paused before the next resume starts a new session; 30000 by
     * default.
     */
    public static void setSessionTimeout(long timeout) {
        AnalyticsSession.setSessionTimeout(timeout);
    }

    /**
     * The id of the current session, or null before the first resume.
     */
    public static String getSessionId() {
        AnalyticsSession current = session;
        return current == null ? null : current.getSessionId();
    }

    /**
     * Starts the session, or continues it when the app was paused for less than the session
     * timeout. The first session on a device counts as a new user's.
     */
    public static void onResume(Activity activity) {
        if (!enabled) {
            return;
        }
        // The device counts as new while the preferences hold no "analytics_appVersion" value.
        boolean newUser = PreferencesUtils.getString(LeapCloud.getApplicationContext(),
                LeapCloud.getPreferencesName(), "analytics_appVersion", null) == null;
        // The session is made here on the first resume when none exists yet.
        getSession().onResume(activity, newUser);
    }

    /**
     * Records the session so far and sends it.
     */
    public static void onPause(Activity activity) {
        if (!enabled) {
            return;
        }
        getSession().onPause(activity);
    }

    public static void onPageStart(String pageName) {
        if (!enabled) {
            return;
        }
        // Start time in ms since the epoch. It is paired with onPageEnd's time for the same page.
        getSession().startPage(pageName, System.currentTimeMillis());
    }

    /**
     * The page's record is sent when the next page starts or the session ends.
     */
    public static void onPageEnd(String pageName) {
        if (!enabled) {
            return;
        }
        getSession().endPage(pageName, System.currentTimeMillis());
    }

    /**
     * Records an event of the app and sends it. A count of 0 and empty attributes are left out of
     * the record. The app's manifest must carry the las_channel meta-data.
     */
    public static void onEvent(String eventId, long count, Map<String, String> attributes) {
        if (!enabled) {
            return;
        }
        Map<String, Object> event = new EventParamsBuilder().buildEventParams(LCUtils.getUUID(),
                LeapCloud.getApplicationContext(), eventId, count, System.currentTimeMillis(), attributes);
        // The event is queued on disk first. The flush below then sends it at once, without
        // waiting for a later flush.
        AnalyticsEvent.trackCustomEvent(new JSONObject(event));
        LeapCloud.getCoreManager().flush();
        // Marketing gets the same event id, but only while marketing is on.
        if (LeapCloud.isMarketingEnabled()) {
            LCMarketing.triggerEvent(eventId);
        }
    }

    /**
     * Synchronized, so two threads arriving first still share one session.
     */
    private static synchronized AnalyticsSession getSession() {
        if (session == null) {
            session = new AnalyticsSession();
        }
        return session;
    }
}
