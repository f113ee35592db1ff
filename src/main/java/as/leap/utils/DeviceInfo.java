package as.leap.utils;

import android.os.Build;

import java.util.Locale;

/**
 * What the requests tell the server about the device.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getDeviceType() {
        return "android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Country of the default locale.
     */
    public static String getNational() {
        // Read on every call, so a change of the default locale shows up in the next record.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
