/*
 * Test hooks that reach into the SDK's static state. They switch server endpoints, start the SDK
 * in test or debug mode, toggle analytics, the master key and dummy requests, and clear the
 * current user, installation and passport from memory and disk. The flags kept here take effect
 * only where other code reads them through addTestHeaders, isDummyRequestEnabled and isTest. Most
 * of the other methods are single calls into LeapCloud, LCUser, LCInstallation, LCPassport or
 * LCMarketing.
 */
package as.leap;

import android.content.Context;
import android.text.TextUtils;

import as.leap.external.social.common.AuthType;
import as.leap.utils.FileHandles;
import as.leap.utils.PreferencesUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import unnamed.FileCache;

public final class TestUtils {

    private static final String TAG = TestUtils.class.getName();

    /**
     * These values are sent as headers only while testMode and masterKeyEnabled are both true;
     * calling setMasterKey alone does not send them.
     */
    private static String masterKey;
    private static String sessionToken;
    private static boolean masterKeyEnabled;

    private static boolean testMode;
    /**
     * This flag is only stored here and reported by isDummyRequestEnabled.
     */
    private static boolean dummyRequestEnabled;

    public static final String BUILD_VERSION = "15081401";

    private TestUtils() {
    }

    static void enableCommandFlag() {
        Command.longTimeout = true;
    }

    public static void testContext(Context ctx) {
        LeapCloud.setContext(ctx);
    }

    public static void linkUser(LCUser user, AuthType authType, JSONObject userInfo, SaveCallback callback) {
        LCUserManager.linkWithAuthData(user, authType, userInfo, callback);
    }

    /**
     * Points all three endpoints at the development hosts at once, overwriting any server set
     * earlier, including by useHttp.
     */
    public static void useDevEnv() {
        useRestServer("http://apidev.cloud.example/2.0");
        useAnalyticsServer("http://apidev.cloud.example/2.0/analytics/at");
        useFileServer("http://csdev.cloud.example/2.0");
    }

    public static void useUatEnv() {
        useRestServer("http://apiuat.cloud.example/2.0");
        useAnalyticsServer("http://apiuat.cloud.example/2.0/analytics/at");
        useFileServer("http://csuat.cloud.example/2.0");
    }

    public static void useHttp() {
        useRestServer(LeapCloud.restServer.replaceFirst("https", "http"));
        useAnalyticsServer(LeapCloud.analyticsServer.replaceFirst("https", "http"));
        useFileServer(LeapCloud.fileServer.replaceFirst("https", "http"));

    }

    public static void useRestServer(String restServer) {
        LeapCloud.restServer = restServer;
    }

    public static void useAnalyticsServer(String analyticsServer) {
        LeapCloud.analyticsServer = analyticsServer;
    }

    public static void useFileServer(String fileServer) {
        LeapCloud.fileServer = fileServer;
    }

    /**
     * Unlike initialize, this takes testMode from the caller and does not set the long command
     * timeout; both turn on debug logging after LeapCloud is initialized.
     */
    public static void init(Context ctx, String appId, String appKey, boolean testMode) {
        TestUtils.testMode = testMode;
        LeapCloud.initialize(ctx, appId, appKey);
        debug();
    }

    public static void initialize(Context ctx, String appId, String appKey) {
        testMode = true;
        LeapCloud.initialize(ctx, appId, appKey);
        enableCommandFlag();
        debug();
    }

    public static void disableAnalytics() {
        LCAnalytics.setAnalyticsEnabled(false);
    }

    public static void enableAnalytics() {
        LCAnalytics.setAnalyticsEnabled(true);
    }

    public static void debug() {
        LCLog.debugEnabled = true;
    }

    public static void setMasterKey(String masterKey, String sessionToken) {
        TestUtils.masterKey = masterKey;
        TestUtils.sessionToken = sessionToken;
    }

    public static void enableMasterKey() {
        masterKeyEnabled = true;
    }

    public static void disableMasterKey() {
        masterKeyEnabled = false;
    }

    public static void useDummyRequest() {
        dummyRequestEnabled = true;
    }

    public static void disableDummyRequest() {
        dummyRequestEnabled = false;
    }

    public static boolean isDummyRequestEnabled() {
        return dummyRequestEnabled;
    }

    public static void addTestHeaders(Map<String, String> headers) {
        // If either flag is off, the method returns without touching the map. Otherwise each
        // header is added only when its value is non-empty, so an empty sessionToken still lets
        // the master key through.
        if (!testMode || !masterKeyEnabled) {
            return;
        }
        if (!TextUtils.isEmpty(masterKey)) {
            headers.put("X-LAS-MasterKey", masterKey);
        }

        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("X-LAS-Session-Token", sessionToken);
        }
    }

    public static void clearCurrentUserFromMemory() {
        LCUser.clearCurrentUser();
    }

    public static void clearCurrentInstallationFromMemory() {
        LCInstallation.clearCurrentInstallation();
    }

    public static void clearCurrentPassportFromMemory() {
        LCPassport.resetCurrentPassport();
    }

    public static File getLCCacheDir(String subDir){
        return LeapCloud.getCacheDir(subDir).getFile();
    }

    public static void saveUserToDisk(LCUser user) {
        user.persistAsCurrentUser();
    }

    public static void logOutPassport() {
        LCPassport.clearCurrentPassport();
    }

    public static FileCache getTestCacheStore(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new FileCache(FileHandles.absolute(dir), 2097152, 5);
    }

    /**
     * Removes the installation from memory, from the currentInstallation file in the data
     * directory and from the installationId preference. Any SD card copy is left for
     * clearInstallationFromSDCard.
     */
    public static void clearInstallationFromDataAndMemory() {
        clearCurrentInstallationFromMemory();

        FileHandles.absolute(LeapCloud.getDataDir(), "currentInstallation").delete();

        PreferencesUtils.remove(LeapCloud.getApplicationContext(), LeapCloud.getPreferencesName(), "installationId");
    }

    public static void clearInstallationFromSDCard() {
        String path = LCInstallation.getSdcardInstallationPath();
        FileHandles.sdcard(path).delete();
    }

    public static void clearAllLocalData() {
        clearCurrentInstallationFromMemory();
        LeapCloud.clearLocalData();
    }

    /**
     * Wipes local data first, then writes the current application id back to both the app id file
     * and its backup, so it relies on an application id already being set.
     */
    public static void init() {
        clearAllLocalData();

        LeapCloud.getAppIdFile().tryWriteString(LeapCloud.getApplicationId());
        LeapCloud.getAppIdBackupFile().tryWriteString(LeapCloud.getApplicationId());
    }

    public static boolean isInstallationIdMatchesDisk(LCInstallation installation) {
        return installation.idMatchesDisk();
    }

    public static void findByInstallationId(LCInstallation installation, GetCallback<LCInstallation> callback) {
        LCInstallationManager.findByInstallationId(installation, callback);
    }

    public static void setSDKVersion(String version) {
        LeapCloud.sdkVersion = version;
    }

    public static String getFileAppId() {
        return FileHandles.absolute(LeapCloud.getDataDir(), "applicationId").tryReadString();
    }

    public static String getFileHdnAppId() {
        return FileHandles.sdcard(LeapCloud.getSdcardAppIdPath()).tryReadString();
    }

    public static boolean isDebug() {
        return LCLog.debugEnabled;
    }

    public static boolean isTest() {
        return testMode;
    }

    public static void displayMarketingMessage(MarketingMessage message) {
        LCMarketing.showMessage(message);
    }

    public static void clearMarketingHistory() {
        LCMarketing.clearTestData();
    }

    public static String getTestCampaignId() {
        return LCMarketing.getHandlerState();
    }

    public static void printThreadName(String methodName) {
        LCLog.d(TAG, methodName + " " + Thread.currentThread().getName());
    }
}
