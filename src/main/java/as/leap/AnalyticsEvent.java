/*
 * Stores analytics records (page views, sessions, custom events, new users) as files in one shared
 * FileCache, then uploads them in a batch when an event reaches onEvent. Each static track method
 * writes one cache entry tagged with its kind. onEvent asks the cache for 50 files, buildPayload
 * groups their JSON by file name into one request body, and an AnalyticsSessionCommand sends it
 * through RequestManager. onEvent deletes the sent files only after a response that parses, or one
 * that fails with code 400; a transport error leaves them for the next upload.
 */
package as.leap;

import android.util.Log;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsSessionCommand;
import unnamed.FileCache;
import unnamed.RequestManager;
import unnamed.UserSessionParams;

public class AnalyticsEvent extends EventAdapter {
    private static final String TAG = AnalyticsEvent.class.getName();

    /**
     * One cache for the whole process, shared by the static track methods and every AnalyticsEvent
     * instance, in the app cache directory named AnalyticsCache.
     */
    private static FileCache cache = new FileCache(LeapCloud.getCacheDir("AnalyticsCache"), 5 * 1024 * 1024, 500);

    /**
     * Merges cached event files into one request body, keyed by file-name type. Files that cannot
     * be read as JSON or match no type are skipped here, but onEvent still removes them with the
     * batch after a successful send.
     */
    private static JSONObject buildPayload(List<File> files) {
        // Null tells onEvent there is nothing to send.
        if (files == null || files.isEmpty()) {
            return null;
        }
        JSONArray newUsers = new JSONArray();
        JSONArray sessions = new JSONArray();
        JSONArray pageViews = new JSONArray();
        JSONArray customEvents = new JSONArray();

        UserSessionParams sessionParams = new UserSessionParams();

        for (File file : files) {
            LCLog.logger.info(TAG, "[Load]" + file.getName());
            // A null read means the file held no readable JSON object; it is skipped but stays in
            // the batch list.
            JSONObject jsonObject = FileHandles.absolute(file).tryReadJSONObject();
            if (jsonObject == null) {
                continue;
            }

            // Checks run in this order, so a name containing more than one kind word goes to the
            // first match: Session, then NewUser, customEvent, PageView.
            if (file.getName().contains("Session")) {
                sessionParams.addUserCreateTime(jsonObject);
                sessions.put(jsonObject);
            } else if (file.getName().contains("NewUser")) {
                newUsers.put(jsonObject);
            } else if (file.getName().contains("customEvent")) {
                customEvents.put(jsonObject);
            } else if (file.getName().contains("PageView")) {
                pageViews.put(jsonObject);
            }
        }

        // Only non-empty arrays become keys; for example, files named with Session, PageView and
        // PageView give {"Session":[1 record],"PageView":[2 records]}. If no file was usable the
        // result is an empty object, and onEvent still sends it.
        JSONObject payload = new JSONObject();
        if (newUsers.length() > 0) {
            try {
                payload.put("NewUser", newUsers);
            } catch (JSONException e) {
                LCLog.e(TAG, "encode new users error");
            }
        }

        if (sessions.length() > 0) {
            try {
                payload.put("Session", sessions);
            } catch (JSONException e) {
                LCLog.e(TAG, "encode sessions error");
            }
        }

        if (pageViews.length() > 0) {
            try {
                payload.put("PageView", pageViews);
            } catch (JSONException e) {
                LCLog.e(TAG, "encode pages error");
            }
        }

        if (customEvents.length() > 0) {
            try {
                payload.put("customEvent", customEvents);
            } catch (JSONException e) {
                LCLog.e(TAG, "encode events error");
            }
        }
        return payload;
    }

    /**
     * Writes one record as a cache entry; callers ignore the returned file.
     */
    private static File cacheEvent(String tag, JSONObject data) {
        ILCCache.Entry entry = buildEntry(tag, data);
        return cache.write(entry);
    }

    /**
     * Caches a page view. In test mode, a record that carries a duration is also logged with the
     * last three characters of its sessionId and its url-to-referer flow.
     */
    public static void trackPageView(JSONObject data) {
        cacheEvent("PageView", data);
        if (TestUtils.isTest()) {
            if (data.has("duration")) {
                String url = data.optString("url");
                String referer = data.optString("referer");
                // These two exact values are printed as start and end in the test log instead of
                // their raw text.
                if ("21a9dc9376034b8a9326aae32dd99e6e".equals(url)) {
                    url = "start";
                }
                if ("8cf1f64d97224f6eba3867b57822f528".equals(referer)) {
                    referer = "end";
                }
                Log.d("[TEST]", "[page] sessionId:="
                        + data.optString("sessionId").substring(data.optString("sessionId").length() - 3)
                        + ", duration:=" + data.optString("duration") + ", flow:=(" + url + " -> " + referer + ")");
            }
        }
    }

    /**
     * Caches a custom event record; it is uploaded by a later onEvent.
     */
    static void trackCustomEvent(JSONObject data) {
        cacheEvent("customEvent", data);
    }

    /**
     * Caches a session record; in test mode a record with a duration is also logged with the last
     * three characters of its sessionId.
     */
    public static void trackSession(JSONObject data) {
        cacheEvent("Session", data);
        if (TestUtils.isTest()) {
            if (data.has("duration")) {
                Log.d("[TEST]", "[session] sessionId:="
                        + data.optString("sessionId").substring(data.optString("sessionId").length() - 3)
                        + ", duration:=" + data.optString("duration"));
            }
        }
    }

    /**
     * Caches a new-user record; it is uploaded by a later onEvent.
     */
    static void trackNewUser(JSONObject data) {
        cacheEvent("NewUser", data);
    }

    /**
     * Stores the record's JSON text as the entry data; the tag and "2.0" go to createEntry and its
     * other two arguments are null.
     */
    private static ILCCache.Entry buildEntry(String tag, JSONObject data) {
        ILCCache.Entry entry = ILCCache.Entry.createEntry(tag, "2.0", null, null);
        entry.mData = data.toString();
        return entry;
    }

    /**
     * The event object is not read: any event delivered here starts one upload of the cached
     * files.
     */
    @Override
    public void onEvent(Object evt) {
        // The list is final so both response callbacks delete exactly the files that were sent,
        // even if new files are cached meanwhile.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        final JSONObject payload = buildPayload(files);
        if (payload == null) {
            return;
        }
        final Command command = new AnalyticsSessionCommand(null, payload);
        // Replaces the command's -1 timeout with 30 seconds.
        command.withDefaultTimeout();
        // command.parse throws LCException when the reply is an error; the files are deleted only
        // if it returns normally.
        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    command.parse(response);

                    LCLog.logger.info(AnalyticsEvent.getTag(), "send analytics successfully");
                    getCache().deleteFiles(files);
                } catch (LCException e) {
                    LCLog.logger.info(AnalyticsEvent.getTag(), "fail to send analytics");
                    LCLog.logger.error(AnalyticsEvent.getTag(), e.getMessage());

                    //  删除非法的缓存
                    if (e.getCode() == 400) {
                        // Only code 400 drops the batch here; any other error code keeps the files
                        // for a later onEvent.
                        LCLog.logger.info(AnalyticsEvent.getTag(), "fail to send analytics because 400");
                        getCache().deleteFiles(files);
                    }
                }
            }
        };
        // Transport failures only log; the files stay cached and are picked up by the next
        // onEvent.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LCLog.logger.info(AnalyticsEvent.getTag(), "fail to send analytics");
                LCLog.logger.error(AnalyticsEvent.getTag(), LCExceptionHandler.volleyError(error).getMessage());
            }
        };
        // Sent asynchronously: the listeners run when the reply arrives, after onEvent has
        // returned.
        RequestManager.getInstance().sendJsonObject(command, listener, errorListener);
    }

    /**
     * Used by the anonymous listeners for their log tag.
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Lets the anonymous listeners delete sent files from the shared cache.
     */
    public static FileCache getCache() {
        return cache;
    }
}
