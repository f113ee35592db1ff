/*
 * Argument checks that throw at once, plus conversion of a server JSON reply into an error object.
 * The assert methods return nothing and signal failure only by throwing: NullPointerException for
 * missing or empty values, RuntimeException for the sign checks and IllegalArgumentException for
 * the flag and size checks. validate reads the errorCode and errorMessage fields of a reply and
 * returns null when neither is present. The two type tests are instance methods, so they need a
 * Validator object.
 */
package as.leap.utils;

import android.text.TextUtils;

import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;
import as.leap.exception.LCTimeoutException;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Validator {
    private static final String className = Validator.class.getName();

    /**
     * Rejects empty strings, collections and maps as well as null.
     */
    public static void assertNotNull(Object object, String field) {
        assertNotNull(object, field, false);
    }

    /**
     * With allowEmpty set to true, only null is rejected and empty strings, collections and maps
     * pass. Both failures throw NullPointerException, with the field name prefixed to the message.
     */
    public static void assertNotNull(Object object, String field, boolean allowEmpty) {
        boolean hasError = false;
        String errorMessage = null;

        if (object == null) {
            hasError = true;
            errorMessage = "cannot be missing.";
        }

        if (!hasError && object != null && !allowEmpty) {
            if (object instanceof String) {
                if ("".equals(object)) {
                    hasError = true;
                    errorMessage = "cannot be empty";
                }
            } else if (object instanceof Collection) {
                if (((Collection) object).isEmpty()) {
                    hasError = true;
                    errorMessage = "cannot be empty";
                }
            } else if (object instanceof Map) {
                if (((Map) object).isEmpty()) {
                    hasError = true;
                    errorMessage = "cannot be empty";
                }
            }
        }
        if (hasError) {
            throw new NullPointerException(field + " " + errorMessage);
        }
    }

    /**
     * Compares through doubleValue, so zero of any boxed type fails: Integer 0 throws, while
     * Double 0.5 passes.
     */
    public static void assertIsPositiveNumber(Number number, String field) {
        if (number.doubleValue() <= 0) {
            throw new RuntimeException(field + " can not be less than or equal to 0.");
        }
    }

    /**
     * Zero passes here; only values below zero throw.
     */
    public static void assertIsPositiveNumberOrZero(Number number, String field) {
        if (number.doubleValue() < 0) {
            throw new RuntimeException(field + " can not be negative number.");
        }
    }

    /**
     * Throws unless condition is false.
     */
    public static void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Equal sizes pass: size 10 against benchmark 10 is accepted, while 11 throws with the message
     * followed by can not be larger than 10.
     */
    public static void assertNotLargerThan(int size, int benchmark, String message) {
        if (size > benchmark) {
            throw new IllegalArgumentException(message + " can not be larger than " + benchmark);
        }
    }

    /**
     * optString yields an empty string for a missing key, which gives three cases: both fields
     * present returns an LCException with the parsed code and message, both absent returns null
     * for a successful reply, and exactly one present returns code -1.
     */
    public static LCException validate(JSONObject result) {
        String errorMsg = result.optString("errorMessage");
        String errorCode = result.optString("errorCode");

        try {
            if (!TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(errorCode)) {
                // A non-numeric errorCode makes getInt throw JSONException, which is passed to
                // LCExceptionHandler.parseJsonError and the result is thrown.
                return new LCException(result.getInt("errorCode"), result.getString("errorMessage"));
            } else if (TextUtils.isEmpty(errorMsg) && TextUtils.isEmpty(errorCode)) {
                return null;
            } else {
                return new LCException(-1, "UnKnown error occurs.");
            }
        } catch (JSONException e) {
            throw LCExceptionHandler.parseJsonError(e);
        }
    }

    public boolean isTimeoutException(LCException e) {
        return e instanceof LCTimeoutException;
    }

    /**
     * Only an LCServerException whose code is 100 counts as a connection failure.
     */
    public boolean isConnectException(LCException e) {
        return (e instanceof LCServerException
                && 100 == e.getCode());
    }

}
