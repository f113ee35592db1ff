/*
 * Wraps a ContentValues and drops absent values before they are written, so a column left out
 * keeps its stored value on update or takes its default on insert.
 */
package as.leap.internal.database;

import android.content.ContentValues;

import as.leap.utils.LCUtils;

public class NotNullContentValues {
    private ContentValues values = new ContentValues();

    public void putStringIfNotNull(String key, String value) {
        // Strings are filtered by LCUtils.isNotNullAndNotEmpty, not by a plain null check.
        if (LCUtils.isNotNullAndNotEmpty(value)) {
            values.put(key, value);
        }
    }

    /**
     * Unlike the other methods, this one has no check, so a null value is put as it is.
     */
    public void putInt(String key, Integer value) {
        values.put(key, value);
    }

    public void putLongIfNotNull(String key, Long value) {
        if (value == null) {
            return;
        }
        values.put(key, value);
    }

    public void putFloatIfNotNull(String key, Float value) {
        if (value == null) {
            return;
        }
        values.put(key, value);
    }

    public void putIntIfNotNull(String key, Integer value) {
        if (value == null) {
            return;
        }
        values.put(key, value);
    }

    public ContentValues getValues() {
        return values;
    }
}
