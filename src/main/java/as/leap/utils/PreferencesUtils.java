/*
 * Thin wrappers over Android SharedPreferences: each call opens the named file in MODE_PRIVATE, so
 * only the app can read it, and then either reads one typed value with a caller-supplied default
 * or writes through an Editor. Writers finish with commit(), which saves synchronously and blocks
 * the calling thread until the write completes; its success flag is discarded. All types share one
 * key space within a file, so a value must be read back with the getter that matches how it was
 * put.
 */
package as.leap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferencesUtils {
    /**
     * All entries go through one editor and one commit, so the map is saved as a single batch; a
     * null value removes its key, as putString with null does in SharedPreferences.
     */
    public static void putMap(Context context, String file,
                              Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file,
                Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putInt(key, value).commit();
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    public static void putLong(Context context, String file, String key, long value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putLong(key, value).commit();
    }

    public static void putFloat(Context context, String filename, String key, float value) {
        context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit().putFloat(key, value)
                .commit();
    }

    /**
     * defaultValue comes back only when the key is absent; a key stored with a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String file, String key, int defaultValue) {
        return context.getSharedPreferences(
                file, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return context.getSharedPreferences(
                file, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static long getLong(Context context, String file, String key, long defaultValue) {
        return context.getSharedPreferences(file,
                Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static float getFloat(Context context, String filename, String key, float defaultValue) {
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE).getFloat(key,
                defaultValue);
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(
                key, defaultValue);
    }

    public static void remove(Context context, String file, String key) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .remove(key).commit();
    }

    /**
     * Removes every key in this one file and leaves other preference files untouched.
     */
    public static void clear(Context context, String file) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear()
                .commit();
    }

}
