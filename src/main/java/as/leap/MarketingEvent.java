/*
 * Queues marketing stat JSON objects as files in a FileCache and uploads them when the core
 * manager passes an event to onEvent. The static initializer creates and registers the instance
 * when the class is first loaded, for example by the first saveMarketingStat call.
 * saveMarketingStat wraps the JSON in a "marketing" cache entry. onEvent takes a batch of files,
 * sends each as a MarketingCommand, and deletes a file once the server answers, whether or not the
 * answer parses; after a network error the file stays for a later event.
 */
package as.leap;

import android.text.TextUtils;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MarketingCommand;
import unnamed.RequestManager;
import unnamed.FileCache;

public class MarketingEvent extends EventAdapter {
    @Override public void onEvent(Object obj) {
        List<File> files = cache.getFiles(50) ;
        if (files == null || files.isEmpty()) return ;
        for (final File file : files) {
            // break, not continue: the first missing file ends this batch, and the rest wait for
            // the next event. An unreadable file is deleted and skipped.
            if (file == null || !file.exists()) break ;

            JSONObject json = readJson(file) ;
            if (json == null) {
                cache.delete(file);
                continue ;
            }

            // The file's JSON is the command body, sent with the command's default timeout.
            final Command command = new MarketingCommand(json);
            command.withDefaultTimeout() ;

            RequestManager.getInstance().sendJsonObject(command, new Response.Listener<JSONObject>() {
                @Override public void onResponse(JSONObject response) {
                    try {
                        command.parse(response) ;

                        LCLog.internal.log(TAG, "send marketing stat successfully");
                        cache.delete(file);
                    } catch (LCException e) {
                        LCLog.e(TAG, e.getMessage()) ;

                        LCLog.internal.log(TAG, "fail to send marketing stat");
                        cache.delete(file);
                    }
                }}, new Response.ErrorListener() {
                // The file is kept, so it is sent again on a later event.
                @Override public void onErrorResponse(VolleyError volleyError) {
                    LCLog.internal.log(TAG, "fail to send marketing stat") ;
                    LCLog.e(TAG, LCExceptionHandler.volleyError(volleyError).getMessage()) ;
                }});
        }
    }

    /**
     * Returns null for a missing file, empty content or invalid JSON; onEvent deletes the file in
     * the last two cases.
     */
    private static JSONObject readJson(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        LCLog.internal.log(TAG, "[Load]" + file.getName());
        String json = FileHandles.absolute(file).tryReadString();
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LCLog.e(TAG, "encode json error");
            return null;
        }
    }

    private static final String TAG = MarketingEvent.class.getName() ;
    private static FileCache cache = new FileCache(LeapCloud.getCacheDir("MarketingCache"), 2048 * 1024, 500) ;
    private MarketingEvent() {}
    static {
        MarketingEvent event = new MarketingEvent() ;
        LeapCloud.getCoreManager().register(event);
    }

    public static void saveMarketingStat(JSONObject json) {
        writeEntry("marketing", json) ;
    }

    private static File writeEntry(String type, JSONObject json) {
        ILCCache.Entry entry = createEntry(type, json) ;
        return cache.write(entry) ;
    }

    private static ILCCache.Entry createEntry(String action, JSONObject json) {
        // The entry is typed by action with version "2.0" and carries the JSON as its text data.
        ILCCache.Entry entry = ILCCache.Entry.createEntry(action, "2.0") ;
        entry.mData = json.toString() ;
        return entry ;
    }

    public static String getTag() {
        return TAG;
    }

    public static FileCache getCache() {
        return cache;
    }
}
