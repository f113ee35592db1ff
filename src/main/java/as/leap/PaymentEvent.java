/*
 * Uploads cached payment records in batches and keeps the on-disk cache that holds them.
 * cacheObject writes each JSON record as a cache entry. Each onEvent call asks the cache for a
 * batch with a limit of 50 files, wraps the readable records in a PaymentSaveCommand and sends it
 * through the shared RequestManager. The batch's files are deleted when the server accepts it, or
 * when it fails with a positive code other than 100; otherwise they stay in the cache for a later
 * onEvent.
 */
package as.leap;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FileCache;
import unnamed.PaymentSaveCommand;
import unnamed.RequestManager;

public class PaymentEvent extends EventAdapter {

    /**
     * One instance is shared by cacheObject, which writes entries, and by onEvent, which reads and
     * deletes them; getCache returns this same instance.
     */
    private static FileCache cache = new FileCache(LeapCloud.getCacheDir("PaymentCache"), 2097152, 500);
    private static final String TAG = PaymentEvent.class.getName();

    static {
        // The constructor is private, so this registration creates the only instance, when the
        // class is first initialized.
        PaymentEvent event = new PaymentEvent();
        LeapCloud.getCoreManager().register(event);
    }

    private PaymentEvent() {}

    /**
     * A file that cannot be read as JSON is skipped here; onEvent still removes it with the batch
     * once the batch is sent.
     */
    private static JSONArray loadPayments(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray payments = new JSONArray();
        for (File file : files) {
            LCLog.logger.debug(TAG, "[Load]" + file.getName());
            FileHandle fileHandle = FileHandles.absolute(file);
            JSONObject payment = fileHandle.tryReadJSONObject();
            if (payment == null) {
                continue;
            }

            payments.put(payment);
        }

        return payments;
    }

    @Override
    public void onEvent(Object obj) {
        final List<File> payments = cache.getFiles(50);
        if (payments == null || payments.isEmpty()) {
            return;
        }

        // If every file in the batch fails to parse, the array is empty and nothing is sent, and
        // those files are not deleted on this path.
        JSONArray array = loadPayments(payments);
        if (array == null || array.length() == 0) {
            return;
        }

        final Command command = new PaymentSaveCommand(array);
        command.withDefaultTimeout();
        RequestManager.getInstance().sendJsonObject(command, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                parseResponse((JSONObject) response);
            }

            public void parseResponse(JSONObject response) {
                try {
                    // When parse throws, the catch below decides whether the batch is dropped or
                    // kept.
                    command.parse(response);

                    LCLog.logger.debug(TAG, "send payment successfully");
                    cache.deleteFiles(payments);
                } catch (LCException e) {
                    LCLog.logger.debug(TAG, "fail to send payment");
                    LCLog.logger.error(TAG, e.getMessage());
                    // A code of 0 or below, or code 100, leaves the files in the cache so a later
                    // onEvent picks them up again; any other positive code deletes the batch so it
                    // is not resent.
                    if (e.getCode() <= 0 || e.getCode() == 100) {
                        return;
                    }

                    cache.deleteFiles(payments);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LCLog.logger.debug(TAG, "fail to send payment");
                LCException ex = LCExceptionHandler.volleyError(error);
                // This applies the same rule as the parse-failure path: the batch is deleted only
                // for a positive code other than 100, and the error is logged either way.
                if (ex.getCode() > 0 && ex.getCode() != 100) {
                    cache.deleteFiles(payments);
                }

                LCLog.logger.error(TAG, ex.getMessage());
            }
        });
    }

    /**
     * Caches a payment record.
     */
    static void cacheObject(JSONObject json) {
        writeEntry("Payment", json);
    }

    /**
     * Writes the object into a cache file
     */
    private static File writeEntry(String clazzName, JSONObject json) {
        ILCCache.Entry entry = toEntry(clazzName, json);
        return cache.write(entry);
    }

    private static ILCCache.Entry toEntry(String clazzName, JSONObject json) {
        // Each entry is tagged with the class name passed in and the string "2.0", and holds the
        // record as its JSON text in mData.
        ILCCache.Entry entry = ILCCache.Entry.createEntry(clazzName, "2.0");
        entry.mData = json.toString();
        return entry;
    }

    public static String getTag() {
        return TAG;
    }

    public static FileCache getCache() {
        return cache;
    }
}
