/*
 * Builds and starts a Volley RequestQueue that delivers responses through an ExecutorDelivery on
 * the caller's Handler, so callbacks run on that handler's thread. The queue caches to a volley
 * folder under the app cache directory and runs four network dispatcher threads.
 */
package as.leap.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class Volleys {

    public static RequestQueue newRequestQueue(Context context, Handler handler){
        return newRequestQueue(context,null,-1,handler);
    }
    /**
     * A null stack falls back to HurlStack, and a maxDiskCacheBytes of -1 or below keeps
     * DiskBasedCache's own default size.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes, Handler handler) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            stack = new HurlStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue;
        if (maxDiskCacheBytes <= -1) {
            // No maximum size specified
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(handler));
        } else {
            // Disk cache size specified
            queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network, 4, new ExecutorDelivery(handler));
        }

        // The queue is started before it is returned, so requests can be added at once; it keeps
        // running until stop() is called on it.
        queue.start();

        return queue;
    }
}
