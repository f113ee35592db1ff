package as.leap.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * What the host app's manifest says about it.
 */
public final class ManifestInfo {

    private ManifestInfo() {
    }

    /**
     * The versionName of the app, or null when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 are enough, because versionName is part of the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get null rather than an exception when the package is not found.
            return null;
        }
    }

    /**
     * The label of the app.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Only the label's text is kept, whatever CharSequence the package manager returns.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
