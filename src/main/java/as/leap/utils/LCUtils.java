/*
 * Static helpers shared by the SDK: UTC timestamp parsing and formatting, joining and splitting
 * comma-separated strings, type-widening addition of boxed numbers, dash-free UUIDs, padding, null
 * and emptiness checks, density conversion, Volley image loading backed by an LRU bitmap cache,
 * bracket decoration of messages and Base64 with CR LF line breaks. The two date methods share a
 * ThreadLocal, so each thread gets its own SimpleDateFormat and concurrent callers never use the
 * same formatter instance. joinCollection and divideCollection meet at Separator.COMMA, so a
 * joined list splits back into the same elements only when no element contains a comma.
 */
package as.leap.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Base64;

import as.leap.LCLog;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

public final class LCUtils {
    /**
     * Named separator strings whose value() returns the literal text; divideCollection always
     * splits on COMMA, and the one-collection and varargs forms of joinCollection join with it.
     */
    public enum Separator {
        COMMA(","),
        ASTERISK("*"),
        LINE("\n"),
        DASH("-"),
        DOT("."),
        WAVE("~");

        private String text;

        Separator(String text) {
            this.text = text;
        }

        public String value() {
            return text;
        }
    }

    //SimpleDateFormat threadSafe
    private static ThreadLocal<DateFormat> dateFormatHolder = new ThreadLocal<DateFormat>() {
        // Builds one formatter with literal T and Z characters and millisecond precision, and
        // fixes its zone at GMT offset 0, so formatted text is UTC whatever the device zone is.
        protected DateFormat createDateFormat() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            return sdf;
        }

        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }
    };

    private LCUtils() {
    }

    /**
     * On a ParseException the input is logged and null is returned, so callers must test the
     * result for null rather than catch an exception.
     */
    public static Date stringToDate(String date) {

        try {
            return dateFormatHolder.get().parse(date);
        } catch (ParseException e) {
            LCLog.e("could not parse date: " + date);
            return null;
        }
    }

    public static String dateToString(final Date aDate) {
        return dateFormatHolder.get().format(aDate);
    }

    public static String joinCollection(Collection<String> c) {
        return joinCollection(c, Separator.COMMA.value());
    }

    public static String joinCollection(String... keys) {
        return joinCollection(Arrays.asList(keys), Separator.COMMA.value());
    }

    /**
     * Limit -1 keeps empty and trailing fields: "a,,b," yields four elements (a, empty, b, empty),
     * and an empty input yields one empty element.
     */
    public static String[] divideCollection(String joinedString) {
        return joinedString.split(Separator.COMMA.value(), -1);
    }

    /**
     * The separator is written only before the second and later elements, so an empty collection
     * gives an empty string and a single element comes back alone; a null element is appended as
     * the text null by StringBuilder.
     */
    public static String joinCollection(Collection<String> keys, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : keys) {
            if (first) {
                first = false;
                sb.append(key);
            } else {
                sb.append(separator).append(key);
            }
        }
        return sb.toString();
    }

    /**
     * Picks the widest boxed type present, checked from Double down to Byte, and adds in that
     * type: Integer 2 plus Long 3 gives Long 5, and Float 1.5 plus Integer 2 gives Float 3.5. Java
     * promotes Short and Byte sums to int, so those come back boxed as Integer. Any other Number
     * subclass, such as BigDecimal, reaches the RuntimeException.
     */
    public static Number addNumbers(Number left, Number right) {
        if (left instanceof Double || right instanceof Double) {
            return left.doubleValue() + right.doubleValue();
        }
        if (left instanceof Float || right instanceof Float) {
            return left.floatValue() + right.floatValue();
        }
        if (left instanceof Long || right instanceof Long) {
            return left.longValue() + right.longValue();
        }
        if (left instanceof Integer || right instanceof Integer) {
            return left.intValue() + right.intValue();
        }
        if (left instanceof Short || right instanceof Short) {
            return left.shortValue() + right.shortValue();
        }
        if (left instanceof Byte || right instanceof Byte) {
            return left.byteValue() + right.byteValue();
        }
        throw new RuntimeException("Unknown number type.");
    }

    /**
     * A random UUID's 36-character text has four dashes, so removing them leaves 32 hex
     * characters.
     */
    public static String getUUID() {
        String uuidStr = UUID.randomUUID().toString();
        return uuidStr.replace(LCUtils.Separator.DASH.value(), "");
    }

    @SuppressLint("DefaultLocale")
    public static String toLowerCase(String value) {
        // Null passes through as null; the conversion uses the default locale.
        return value == null ? null : value.toLowerCase();
    }

    /**
     * Left-pads the decimal text of num with filledChar up to digit characters: fillWith(7, 3,
     * '0') gives 007, while fillWith(1234, 3, '0') returns 1234 unchanged because it is already
     * long enough.
     */
    public static String fillWith(int num, int digit, char filledChar) {
        String string = num + "";
        if (string.length() >= digit) {
            return string;
        } else {
            while (string.length() < digit) {
                string = filledChar + string;
            }
            return string;
        }
    }


    public static String getString(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * Only String, Collection and Map get an emptiness check; a whitespace-only string counts as
     * not empty, and any other non-null object, arrays included, returns false.
     */
    public static boolean isNullOrEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof String) {
            return "".equals(obj);
        } else if (obj instanceof Collection<?>) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).isEmpty();
        } else {
            return false;
        }
    }

    public static boolean isNotNullAndNotEmpty(Object obj) {
        return !LCUtils.isNullOrEmpty(obj);
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * results to the nearest pixel: 3 dip at density 1.5 is 4.5 + 0.5, giving 5.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }


    /**
     * The inverse of dip2px, with the same rounding: 5 px at density 1.5 is about 3.33 + 0.5,
     * truncated to 3.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Each call creates a new RequestQueue and a new LruBitmapCache, so loaders from separate
     * calls share no queue and no cached bitmaps. The anonymous ImageCache only adapts the
     * LruCache to Volley's interface, keyed by the string Volley passes in.
     */
    public static ImageLoader getImageLoader(final Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        final LruCache<String, Bitmap> lruCache = new LruBitmapCache(context);
        return new ImageLoader(queue, new ImageLoader.ImageCache() {
            private LruCache<String, Bitmap> cache = lruCache;

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    }

    /**
     * Plain concatenation, so a null argument appears as the text null; the one-argument form
     * gives [msg].
     */
    public static String addPrefixAndSuffix(String msg, String prefix, String suffix) {
        return prefix + msg + suffix;
    }

    public static String addPrefixAndSuffix(String msg) {
        return addPrefixAndSuffix(msg, "[", "]");
    }

    /**
     * Appends the class name in brackets after a space: ("failed", "Foo") gives failed [Foo].
     */
    public static String addPrefixAndSuffix(String msg, String className){
        return msg + addPrefixAndSuffix(className, " [", "]");
    }


    /**
     * Base64.CRLF leaves line wrapping on, so the encoded text is split into lines that end in CR
     * LF rather than a single LF.
     */
    public static String encodeBase64String(byte[] src){
        return Base64.encodeToString(src, Base64.CRLF);
    }

    public static byte[] decodeBase64(byte[] data){
        return Base64.decode(data, Base64.CRLF);
    }

    public static byte[] decodeBase64(String data){
        return Base64.decode(data, Base64.CRLF);
    }

    /**
     * Two nulls are equal and a null never equals a non-null; otherwise lhs.equals decides.
     */
    public static boolean equals(Object lhs, Object rhs){
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
