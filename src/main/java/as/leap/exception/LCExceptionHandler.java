package as.leap.exception;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Builds the exceptions of the SDK. The ones about a wrong call or a broken JSON document are
 * unchecked, since they are thrown from methods without a throws clause; the ones about a request
 * are LCException.
 */
public final class LCExceptionHandler {

    /**
     * 101 also stands for updates and deletes that touched no object.
     */
    private static final int OBJECT_NOT_FOUND = 101;
    private static final int CONNECTION_FAILED = 100;
    /**
     * -1 means the server gave no errorCode, or the failure has no code of its own.
     */
    private static final int UNKNOWN = -1;

    private LCExceptionHandler() {
    }

    //--------------------- unchecked -----------------------

    public static RuntimeException encodeJsonError(String key, JSONException e) {
        return new IllegalArgumentException("cannot encode \"" + key + "\" into JSON", e);
    }

    public static RuntimeException parseJsonError(JSONException e) {
        return new IllegalStateException("cannot parse JSON", e);
    }

    public static RuntimeException missingObjectId() {
        return new IllegalArgumentException("objectId is required");
    }

    public static RuntimeException missingClassName() {
        return new IllegalArgumentException("className is required");
    }

    public static RuntimeException notAuthenticated() {
        return new IllegalStateException("the user is not authenticated");
    }

    public static RuntimeException batchOverflow() {
        return new IllegalArgumentException("a batch holds at most 50 items");
    }

    public static RuntimeException channelNotSetUp() {
        return new IllegalStateException("the channel is not set up (meta-data las_channel)");
    }

    public static RuntimeException removeUserName() {
        return new IllegalArgumentException("the username cannot be removed");
    }

    public static RuntimeException batchResultSizeNotMatch() {
        return new IllegalStateException("the batch result does not match the batch size");
    }

    //--------------------- LCException -----------------------

    public static LCTimeoutException timeoutError() {
        return new LCTimeoutException();
    }

    /**
     * Reads the server's {errorCode, errorMessage}; a body without them keeps the body as message.
     */
    public static LCServerException apiError(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // JSON without errorCode fails getInt and goes to the catch; a missing errorMessage
            // becomes an empty string.
            return new LCServerException(json.getInt("errorCode"), json.optString("errorMessage"));
        } catch (JSONException e) {
            // Empty or non-JSON bodies, such as an HTML error page, keep the whole body as the
            // message.
            return new LCServerException(UNKNOWN, body);
        }
    }

    /**
     * A timeout gives LCTimeoutException; a response (whatever the error class) gives the server's
     * error; a response that could not be parsed wraps the error; no response at all is a
     * connection failure (code 100).
     */
    public static LCException volleyError(VolleyError error) {
        // Checked before the response, so a timeout never comes back as a server error.
        if (error instanceof TimeoutError) {
            return timeoutError();
        }
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // Stays empty when the response has no data; apiError then gives code -1 with an empty
            // message.
            String body = "";
            if (response.data != null) {
                try {
                    body = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported in Java, so this platform-charset fallback is not
                    // expected to run.
                    body = new String(response.data);
                }
            }
            LCServerException e = apiError(body);
            // Set even when the body had no errorCode.
            e.setHttpStatusCode(response.statusCode);
            return e;
        }
        // Only reached when there was no response.
        if (error instanceof ParseError) {
            return new LCException(error);
        }
        String message = error.getMessage() == null ? "cannot connect to the server" : error.getMessage();
        // Code 100: nothing came back from the server.
        return new LCServerException(CONNECTION_FAILED, message);
    }

    public static LCException notFound() {
        return new LCException(OBJECT_NOT_FOUND, "object not found");
    }

    public static LCException updateFailed() {
        return new LCException(OBJECT_NOT_FOUND, "update failed: no object was updated");
    }

    public static LCException deleteFailed() {
        return new LCException(OBJECT_NOT_FOUND, "delete failed: no object was deleted");
    }

    public static LCException batchFailed() {
        return new LCException(UNKNOWN, "some operations of the batch failed");
    }
}
