package as.leap.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmaps by url, holding at most an eighth of the memory the app may use.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> {

    public LruBitmapCache(Context context) {
        super(cacheSize(context));
    }

    /**
     * Example: a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8,388,608 bytes.
     */
    private static int cacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // memoryClass is in megabytes; the size is in bytes.
        return am.getMemoryClass() * 1024 * 1024 / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counted in bytes, the same unit as the limit, so the cache is bounded by memory rather
        // than by number of entries.
        return value.getRowBytes() * value.getHeight();
    }
}
