package as.leap;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;
import as.leap.utils.FileUtils;
import as.leap.utils.PreferencesUtils;

import java.io.File;

import unnamed.RequestManager;

/**
 * The start of the SDK: call initialize(context, appId, clientKey) once, before anything else.
 * Everything here is static.
 */
public final class LeapCloud {

    private static final String TAG = LeapCloud.class.getName();

    private static final String DATA_DIR = "leapcloud";
    private static final String PREFERENCES_NAME = "as.leap.LeapCloud";

    public static String restServer = "https://api.cloud.example/2.0";
    public static String analyticsServer = "https://api.cloud.example/2.0/analytics/at";
    public static String fileServer = "https://cs.cloud.example/2.0";

    public static String sdkVersion;

    /**
     * Commands run on its background handler; callbacks go to its ui handler.
     */
    public static WorkerThread handlers;

    /**
     * Bound to the main looper.
     */
    public static Handler handler;

    static {
        // The worker starts when the class loads, before initialize runs, so handler is usable
        // from the first static access.
        handlers = new WorkerThread("LeapCloud-worker");
        handlers.start();
        // Start, then prepare, then read uiHandler: handler copies that field at this point and
        // does not follow later changes to it.
        handlers.prepare();
        handler = handlers.uiHandler;
    }

    /**
     * This is created at class load so that initialize can register events on it.
     */
    private static final CoreManager coreManager = new CoreManager();

    private static Context applicationContext;
    private static String applicationId;
    private static String clientKey;

    private static boolean started;
    private static boolean marketingEnabled;

    private LeapCloud() {
    }

    /**
     * Keeps the context, the app id and the client key. The first call also starts the request
     * queue, whose responses are delivered on a thread of their own (a synchronous request blocks
     * the worker thread while it waits), and the analytics uploads. Local data of another app id is
     * cleared.
     */
    public static void initialize(Context context, String appId, String appKey) {
        // The context, id and key are overwritten on every call; only the block below runs once.
        setContext(context);
        applicationId = appId;
        clientKey = appKey;

        // The started flag, checked under the class lock, keeps a second or concurrent call from
        // creating another delivery thread or registering the analytics events twice.
        synchronized (LeapCloud.class) {
            if (!started) {
                HandlerThread delivery = new HandlerThread("LeapCloud-delivery");
                delivery.start();
                // This needs applicationContext, which setContext has just set.
                RequestManager.initialize(applicationContext, new Handler(delivery.getLooper()));
                coreManager.register(new AnalyticsEvent());
                coreManager.register(new GameAnalyticsEvent());
                // PaymentEvent and MarketingEvent register themselves as their classes load; load
                // them now, so that a flush also sends what their caches kept from an earlier run.
                PaymentEvent.getCache();
                MarketingEvent.getCache();
                started = true;
            }
        }

        // This runs on every initialize and outside the lock. It needs applicationContext through
        // getDataDir.
        checkApplicationId(appId);

        // The flag is read only here, so enabling marketing after initialize has no effect until
        // initialize is called again.
        if (isMarketingEnabled()) {
            LCMarketing.init(applicationContext);
        }
    }

    /**
     * The id kept on disk (or, without it, the one on the sdcard) names the app whose data is
     * stored here. Data of another app id is cleared; both files then hold the new id.
     */
    private static void checkApplicationId(String appId) {
        FileHandle appIdFile = getAppIdFile();
        String storedId = appIdFile.tryReadString();
        FileHandle backupFile = FileUtils.isSDCardEnabled() ? getAppIdBackupFile() : null;
        // The sdcard copy is read only when the internal file holds no id.
        if (storedId == null && backupFile != null) {
            storedId = backupFile.tryReadString();
        }
        // With no stored id, as on a first run, nothing is cleared.
        if (storedId != null && !appId.equals(storedId)) {
            LCLog.d(TAG, "application id changed, clearing local data");
            clearLocalData();
        }
        // This write must come after clearLocalData, which deletes the data directory's children,
        // this file among them.
        appIdFile.tryWriteString(appId);
        if (backupFile != null) {
            // The sdcard path is nested, so its parent directories are created first.
            backupFile.getFile().getParentFile().mkdirs();
            backupFile.tryWriteString(appId);
        }
    }

    public static void setContext(Context context) {
        // Only the application context is kept; storing a passed Activity in a static field would
        // hold it for the life of the process.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void checkInitialized() {
        // Both the context and the app id must be set. A null client key passes this check.
        if (applicationContext == null || applicationId == null) {
            throw new IllegalStateException(
                    "LeapCloud.initialize(context, appId, clientKey) must be called first");
        }
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientKey() {
        return clientKey;
    }

    public static String getSessionToken() {
        return LCUser.getCurrentSessionToken();
    }

    /**
     * The session of the current passport.
     */
    public static String getSessionKey() {
        LCPassport passport = LCPassport.getCurrentPassport();
        // This is null when there is no current passport.
        return passport != null ? passport.getSessionToken() : null;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    public static boolean isMarketingEnabled() {
        return marketingEnabled;
    }

    /**
     * Turns in-app marketing on or off; set it before initialize, which then fetches the campaigns.
     */
    public static void setMarketingEnabled(boolean enabled) {
        marketingEnabled = enabled;
    }

    public static CoreManager getCoreManager() {
        return coreManager;
    }

    /**
     * This returns fileServer with "/" appended; getPrivateFileServerUrl returns the same string.
     */
    public static String getFileServerUrl() {
        return fileServer + "/";
    }

    /**
     * Private files live on the file server too.
     */
    public static String getPrivateFileServerUrl() {
        return fileServer + "/";
    }

    /**
     * The directory of every "current..." state file, created when missing.
     */
    public static FileHandle getDataDir() {
        // The directory is created on every call, so callers never find it missing.
        FileHandle dir = FileHandles.absolute(new File(applicationContext.getFilesDir(), DATA_DIR));
        dir.mkDirs();
        return dir;
    }

    public static FileHandle getDataHandle(String subDir) {
        FileHandle dir = FileHandles.absolute(getDataDir(), subDir);
        dir.mkDirs();
        return dir;
    }

    private static FileHandle getCacheRoot() {
        FileHandle dir = FileHandles.absolute(new File(applicationContext.getCacheDir(), DATA_DIR));
        dir.mkDirs();
        return dir;
    }

    public static FileHandle getCacheDir(String subDir) {
        FileHandle dir = FileHandles.absolute(getCacheRoot(), subDir);
        dir.mkDirs();
        return dir;
    }

    public static FileHandle getCacheHandle(String subDir) {
        // This is the same as getCacheDir.
        return getCacheDir(subDir);
    }

    public static FileHandle getAppIdFile() {
        return FileHandles.absolute(getDataDir(), "applicationId");
    }

    public static FileHandle getAppIdBackupFile() {
        return FileHandles.sdcard(getSdcardAppIdPath());
    }

    /**
     * Relative to the sdcard root; one hidden file per app package.
     */
    public static String getSdcardAppIdPath() {
        // For example, package "pkg" gives ".leapcloud/pkg/applicationId".
        return "." + DATA_DIR + "/" + applicationContext.getPackageName() + "/applicationId";
    }

    /**
     * Deletes the state files, the cached files and the preferences of the SDK.
     */
    public static void clearLocalData() {
        // Only children are deleted, and the directories stay. The sdcard copy of the app id is
        // not touched here.
        getDataDir().deleteChildren();
        getCacheRoot().deleteChildren();
        PreferencesUtils.clear(applicationContext, getPreferencesName());
    }
}
