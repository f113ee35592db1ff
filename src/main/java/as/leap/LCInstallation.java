package as.leap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;
import as.leap.utils.FileUtils;
import as.leap.utils.PreferencesUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installation of the app on a device, stored under _Installation. The id of the current
 * installation is made once and kept in three places: the preferences, the "currentInstallation"
 * file of the data directory and a copy on the sdcard, so that any one of them brings it back.
 */
@LCClassName("_Installation")
public class LCInstallation extends LCObject {

    private static final String TAG = LCInstallation.class.getName();

    private static final String KEY_INSTALLATION_ID = "installationId";
    private static final String KEY_CREATED_TIME = "createdTime";
    private static final String FILE_NAME = "currentInstallation";
    private static final String CHANNEL_META_DATA = "las_channel";

    /**
     * Guards the two cached fields and the load that fills them, so concurrent first calls cannot
     * make two different ids.
     */
    private static final Object currentInstallationLock = new Object();
    private static String currentInstallationId;
    private static Date currentCreatedTime;

    public LCInstallation() {
        super();
    }

    /**
     * The id of this installation, as the server knows it.
     */
    public String getInstallationId() {
        return getString(KEY_INSTALLATION_ID);
    }

    /**
     * Whether this installation carries the id kept in the data file.
     */
    boolean idMatchesDisk() {
        // False when the file is missing or unreadable, or when this object carries no id.
        JSONObject stored = getDataFile().tryReadJSONObject();
        return stored != null && getInstallationId() != null
                && getInstallationId().equals(stored.optString(KEY_INSTALLATION_ID, null));
    }

    /**
     * The id of this app's installation on this device, made on the first call.
     */
    public static String getCurrentInstallationId() {
        synchronized (currentInstallationLock) {
            // Reads the id from memory after the first call. The first call reads disk or makes a
            // new id.
            loadCurrentInstallation();
            return currentInstallationId;
        }
    }

    /**
     * When the current installation id was made.
     */
    public static Date getCurrentCreatedTime() {
        synchronized (currentInstallationLock) {
            loadCurrentInstallation();
            return currentCreatedTime;
        }
    }

    /**
     * The channel the host app names in its manifest meta-data "las_channel", or null.
     */
    public static String getCurrentChannel() {
        Context context = LeapCloud.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A non-string value, such as a number in the manifest, is returned in its string
            // form.
            if (metaData != null && metaData.get(CHANNEL_META_DATA) != null) {
                return String.valueOf(metaData.get(CHANNEL_META_DATA));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the error is logged and null is returned.
            LCLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Forgets the current installation held in memory; the next call reads it back.
     */
    static void clearCurrentInstallation() {
        // Files and preferences are kept, so the next load restores the same id from them.
        synchronized (currentInstallationLock) {
            currentInstallationId = null;
            currentCreatedTime = null;
        }
    }

    /**
     * Path of the sdcard copy, relative to the sdcard root.
     */
    static String getSdcardInstallationPath() {
        // For a package "com.example.app" this gives
        // ".leapcloud/com.example.app/currentInstallation".
        return ".leapcloud/" + LeapCloud.getApplicationContext().getPackageName() + "/" + FILE_NAME;
    }

    private static FileHandle getDataFile() {
        return FileHandles.absolute(LeapCloud.getDataDir(), FILE_NAME);
    }

    /**
     * Memory first, then the data file, the preferences and the sdcard copy; a new id when none
     * holds one. Every place that lacks the id is then given it.
     */
    private static void loadCurrentInstallation() {
        // Always runs under currentInstallationLock, through its two callers.
        if (currentInstallationId != null) {
            return;
        }
        Context context = LeapCloud.getApplicationContext();
        FileHandle dataFile = getDataFile();
        // Without an sdcard the copy is neither read nor written.
        FileHandle sdcardFile = FileUtils.isSDCardEnabled()
                ? FileHandles.sdcard(getSdcardInstallationPath()) : null;

        JSONObject fromFile = dataFile.tryReadJSONObject();
        String fromPreferences = PreferencesUtils.getString(context, LeapCloud.getPreferencesName(),
                KEY_INSTALLATION_ID, null);
        JSONObject fromSdcard = sdcardFile != null ? sdcardFile.tryReadJSONObject() : null;

        String id = null;
        long createdTime = 0;
        // Trust order: data file, then preferences, then sdcard. An empty id counts as none.
        if (fromFile != null && !TextUtils.isEmpty(fromFile.optString(KEY_INSTALLATION_ID))) {
            id = fromFile.optString(KEY_INSTALLATION_ID);
            createdTime = fromFile.optLong(KEY_CREATED_TIME);
        } else if (!TextUtils.isEmpty(fromPreferences)) {
            id = fromPreferences;
            // The preferences keep only the id. The time comes from the sdcard copy only when that
            // copy holds the same id.
            if (fromSdcard != null && id.equals(fromSdcard.optString(KEY_INSTALLATION_ID))) {
                createdTime = fromSdcard.optLong(KEY_CREATED_TIME);
            }
        } else if (fromSdcard != null && !TextUtils.isEmpty(fromSdcard.optString(KEY_INSTALLATION_ID))) {
            id = fromSdcard.optString(KEY_INSTALLATION_ID);
            createdTime = fromSdcard.optLong(KEY_CREATED_TIME);
        }
        if (id == null) {
            // No place held an id, so a random UUID is used. The three writes below then store it
            // everywhere.
            id = UUID.randomUUID().toString();
        }
        // optLong gives 0 for a missing time, so an unknown creation time becomes now.
        if (createdTime == 0) {
            createdTime = System.currentTimeMillis();
        }

        JSONObject stored = new JSONObject();
        try {
            stored.put(KEY_INSTALLATION_ID, id);
            stored.put(KEY_CREATED_TIME, createdTime);
        } catch (JSONException e) {
            throw LCExceptionHandler.encodeJsonError(KEY_INSTALLATION_ID, e);
        }
        // Each place is written only when it lacks this id or holds another. A place that already
        // has the id is left as it is, even if its time differs.
        if (fromFile == null || !id.equals(fromFile.optString(KEY_INSTALLATION_ID))) {
            dataFile.tryWriteJSONObject(stored);
        }
        if (!id.equals(fromPreferences)) {
            PreferencesUtils.putString(context, LeapCloud.getPreferencesName(), KEY_INSTALLATION_ID, id);
        }
        if (sdcardFile != null && (fromSdcard == null
                || !id.equals(fromSdcard.optString(KEY_INSTALLATION_ID)))) {
            // The sdcard directory may not exist yet on a first write.
            sdcardFile.getFile().getParentFile().mkdirs();
            sdcardFile.tryWriteJSONObject(stored);
        }

        // Set last, so an encoding error above leaves the fields unset and the next call loads
        // again.
        currentInstallationId = id;
        currentCreatedTime = new Date(createdTime);
    }
}
