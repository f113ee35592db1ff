/*
 * Base for every server request: a subclass supplies URL, method and body and parses the reply,
 * while the base adds signing, session and User-Agent headers, fixed retry and timeout values, and
 * thread routing. Each command starts with work posted to the dispatcher's background handler and
 * callbacks posted to its UI handler, so submitAsync runs submit off the caller's thread. The
 * result, results and error fields are protected for subclasses to fill; the getters only read
 * them. The Operation value tells shared code which kind of request this is through the is*
 * checks, and createCommand wraps a raw URL, method and body as a CommandImpl.
 */
package as.leap;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import as.leap.exception.LCException;
import as.leap.utils.DeviceInfo;
import as.leap.utils.LCUtils;
import as.leap.utils.ManifestInfo;
import as.leap.utils.Md5;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.CallbackTask;
import unnamed.ObjectValue;
import unnamed.ThreadDispatcher;

public abstract class Command {

    /**
     * Public request parts; CommandImpl returns them from its getters.
     */
    public String requestUrl;
    public int requestMethod;
    public String requestBody;
    protected JSONObject result;
    protected List<Map<String, ObjectValue>> results;
    protected LCException error;

    /**
     * Run by CommandImpl.submit and execute, so it must be set before either is called.
     */
    public CallbackTask responseTask;

    /**
     * A null handler makes process or callback run the work inline on the calling thread.
     */
    private Handler processHandler;
    private Handler callbackHandler;

    /**
     * Returns the first parsed object map, or null while results has not been set.
     */
    public Map<String, ObjectValue> getFirstResult() {
        if (results != null) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Makes the object's value map the single result so getFirstResult returns it; Arrays.asList
     * gives a fixed-size list.
     */
    protected Map<String, ObjectValue> extractResultMap(LCObject object) {
        Map<String, ObjectValue> objectMap = object.getValueMap();
        results = Arrays.asList(objectMap);
        return objectMap;
    }

    public List<Map<String, ObjectValue>> getResults() {
        return results;
    }

    /**
     * Kind of request; the is* methods compare against it, for example prepareSave checks
     * FORCE_SAVE to save an unchanged object.
     */
    public enum Operation {
        IDLE,
        SAVE,
        FETCH,
        DELETE,
        DELETE_ALL,
        BATCH_SAVE,
        BATCH_DELETE,
        BECOME,
        OBSERVER,
        QUERY,
        FIND,
        COUNT,
        SIGN_UP,
        LOGIN,
        LOGOUT,
        INFO,
        APP_USER_INFO,
        LINK,
        UNLINK,
        LINK_USER,
        UNLINK_USER,
        REQUEST_EMAIL_VERIFY,
        REQUEST_PASSWORD_RESET,
        PUSH,
        CALL_FUNCTION,
        EARN_COIN,
        CONSUME_COIN,
        DOWNLOAD,
        UPLOAD,
        GET_INSTALL,
        FORCE_SAVE,
        REQ_AD,
        VALIDATE_USERNAME,
        TRACK_AD,
        FIND_SECTIONS,
        FIND_SECTION_ITEMS,
        ADD_MESSAGE,
        OTHER,
        CREATE_FOLDER,
        FIND_FILES,
        MOVE,
        COPY,
        SHARE,
        CHECK_PASSWORD,
        CHANGE_PASSWORD,
        STATISTICS,
        CAMPAIGN_LIST,
        BATCH_MOVE,
        BATCH_COPY
    }

    protected Operation operation;

    /**
     * Defaults to processing on the background handler and calling back on the UI handler;
     * processOn and callbackOn can replace either, and null makes it run inline.
     */
    public Command(Operation operation) {
        this.operation = operation;

        processOn(ThreadDispatcher.backgroundHandler);
        callbackOn(ThreadDispatcher.uiHandler);
    }

    /**
     * Builds an IDLE CommandImpl whose getters return the given URL, method and body; its parse
     * does nothing, so the reply is never read into result.
     */
    public static Command createCommand(String requstUrl, int requestMethod, String requestBody) {
        Command command = new CommandImpl(Operation.IDLE);
        command.requestUrl = requstUrl;
        command.requestBody = requestBody;
        command.requestMethod = requestMethod;
        return command;
    }

    /**
     * Same as the string overload, with the body converted by LCUtils.getString.
     */
    public static Command createCommand(String requstUrl, int requestMethod, JSONObject requestBody) {
        Command command = new CommandImpl(Operation.IDLE);
        command.requestUrl = requstUrl;
        command.requestBody = LCUtils.getString(requestBody);
        command.requestMethod = requestMethod;
        return command;
    }

    /**
     * An IDLE command with no URL or body, method 0, and parse and submit that do nothing.
     */
    public static class DefaultCommand extends Command {

        DefaultCommand() {
            super(Operation.IDLE);
        }

        @Override
        public String getRequestBody() {
            return null;
        }

        @Override
        public String getRequestUrl() {
            return null;
        }

        @Override
        public int getRequestMethod() {
            return 0;
        }

        @Override
        public void parse(JSONObject result) throws LCException {

        }

        @Override
        public void submit(LCCallback<?> callback) {

        }
    }

    public LCException getError() {
        return error;
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Subclass hooks read when the HTTP request is built; parse turns a reply into result data or
     * throws LCException.
     */
    public abstract String getRequestBody();

    public abstract void parse(JSONObject result) throws LCException;

    public abstract String getRequestUrl();

    public abstract int getRequestMethod();

    /**
     * The REST server, ending with "/".
     */
    public String getBaseUrl() {
        return LeapCloud.restServer + "/";
    }

    /**
     * The analytics server as it is; analytics records are posted to it.
     */
    public String getAnalyticsUrl() {
        return LeapCloud.analyticsServer;
    }

    /**
     * Read from the global settings on each call; subclasses may override.
     */
    protected String getSessionToken() {
        return LeapCloud.getSessionToken();
    }

    protected String getSessionKey() {
        return LeapCloud.getSessionKey();
    }

    // 请求失败重发次数
    public int getRetryCount() {
        // Fixed at 4 for every command unless a subclass overrides it.
        return 4;
    }

    // 连接超时时长
    public int getConnectTimeout() {
        // 15 000 ms, that is 15 seconds, for every command.
        return 15 * 1000;
    }

    // HTTP请求时长
    public int getTimeout() {
        // With the static longTimeout flag on this is always 30 000 ms; otherwise it is this
        // command's own value, which stays -1 until setTimeout is called.
        return longTimeout ? 30 * 1000 : timeout;
    }

    /**
     * -1 until setTimeout or withDefaultTimeout is called.
     */
    private int timeout = -1;

    // When set, every command uses a 30 second timeout.
    static boolean longTimeout = false;
    /**
     * Sets the timeout for this command.
     */
    Command setTimeout(int timeout) {
        // The value is in milliseconds, as the 30 * 1000 defaults show; returns this for chaining.
        this.timeout = timeout;
        return this;
    }

    /**
     * Sets 30 seconds, so getTimeout gives 30 000 ms whether or not longTimeout is on.
     */
    Command withDefaultTimeout() {
        setTimeout(30*1000);
        return this;
    }

    /**
     * Any empty map, not just a null one, is replaced by a new HashMap, so callers must use the
     * returned map. The app id, sign and User-Agent keys are overwritten if present; the session
     * header is added only when a token exists.
     */
    public Map<String, String> addHeaders(Map<String, String> map) {
        if (map == null || map.equals(Collections.EMPTY_MAP)) {
            map = new HashMap<String, String>();
        }
        addSignHeaders(map, applicationId(), clientKey());
        addSessionToken(map, LCUser.getCurrentSessionToken());

        // Add User-Agent
        Context context = LeapCloud.getApplicationContext();

        // AppName/AppVersion/DeviceType/OSVersion
        String userAgent = String.format("%s/%s/%s/%s", ManifestInfo.getAppName(context),
                ManifestInfo.getAppVersion(context), DeviceInfo.getDeviceType(), DeviceInfo.getOSVersion());
        // Four values joined by slashes, for example "Demo/1.0/Phone/6.0" for app name, app
        // version, device type and OS version.
        map.put("User-Agent", userAgent);
        return map;
    }

    public String applicationId() {
        return LeapCloud.getApplicationId();
    }

    public String clientKey() {
        return LeapCloud.getClientKey();
    }

    /**
     * Builds a new sign on each call from the current time in milliseconds. With timestamp 1234
     * and client key k, the sign is Md5.encode("1234k") + ",1234", because the long and the string
     * are concatenated before hashing.
     */
    void addSignHeaders(Map<String, String> map, String appId, String clientKey) {

        long timestamp = System.currentTimeMillis();

        String sign = Md5.encode(timestamp + clientKey) + ',' + timestamp;

        // Add las headers
        map.put("X-LAS-AppId", appId);
        map.put("X-LAS-Request-Sign", sign);
    }

    /**
     * A null or empty token adds no header.
     */
    protected void addSessionToken(Map<String, String> map, String sessionToken) {
        if (!TextUtils.isEmpty(sessionToken)) {
            map.put("X-LAS-Session-Token", sessionToken);
        }
    }

    /**
     * Posts submit to the process handler; without one, submit runs at once on the caller's
     * thread.
     */
    public void submitAsync(final LCCallback<?> callback) {
        process(new Runnable() {
            @Override
            public void run() {
                submit(callback);
            }
        });
    }

    public abstract void submit(LCCallback<?> callback);

    /**
     * With an error it logs and rethrows it: code 0 logs the cause's stack trace, any other code
     * logs the message. Without an error it only logs the response, or that it was empty, and
     * never throws.
     */
    protected void checkResponse(JSONObject response, LCException e) throws LCException {
        String message;
        if (e != null) {
            if (e.getCode() == 0) {
                message = "[Error] " + Log.getStackTraceString(e.getCause());
            } else {
                message = "[Exception] " + e.getMessage();
            }
            LCLog.d("AbstractCommand", message);
            throw e;
        } else {
            if (response != null) {
                message = "[Response] " + response.toString();
            } else {
                message = "[Response] empty response";
            }
            LCLog.d("AbstractCommand", message);
        }
    }

    /**
     * Returns false and completes the callback with two nulls when the object has no changes and
     * this is not FORCE_SAVE; for example a clean object under SAVE never reaches the server.
     * Otherwise it calls beforeSave then startSave and returns true so the caller goes on to send.
     */
    protected boolean prepareSave(LCObject object, LCCallback<?> callback) {
        boolean dirty = object.isDirty();
        if (!dirty && !isForceSave()) {
            if (callback != null) {
                callback.internalDone(null, null);
            }
            return false;
        } else {
            object.beforeSave();
            object.startSave();
            return true;
        }
    }

    protected boolean isBecome() {
        return operation == Operation.BECOME;
    }

    /**
     * FETCH counts here along with SAVE and DELETE; DELETE_ALL and the batch operations do not.
     */
    protected boolean isWrite() {
        return isSave() || isDelete() || isFetch();
    }

    protected boolean isSave() {
        return operation == Operation.SAVE;
    }

    protected boolean isDelete() {
        return operation == Operation.DELETE;
    }

    protected boolean isDeleteAll() {
        return operation == Operation.DELETE_ALL;
    }

    protected boolean isFetch() {
        return operation == Operation.FETCH;
    }

    protected boolean isQuery() {
        return operation == Operation.QUERY;
    }

    protected boolean isFind() {
        return operation == Operation.FIND;
    }

    protected boolean isCount() {
        return operation == Operation.COUNT;
    }

    protected boolean isLogin() {
        return operation == Operation.LOGIN;
    }

    protected boolean isSignUp() {
        return operation == Operation.SIGN_UP;
    }

    /**
     * True for an email-verification or password-reset request.
     */
    protected boolean isPasswordOrEmailRequest() {
        return isRequestEmailVerify() || isRequestPasswordReset();
    }

    protected boolean isInfo() {
        return operation == Operation.INFO;
    }

    protected boolean isRequestPasswordReset() {
        return operation == Operation.REQUEST_PASSWORD_RESET;
    }

    protected boolean isRequestEmailVerify() {
        return operation == Operation.REQUEST_EMAIL_VERIFY;
    }

    /**
     * Only BATCH_SAVE and BATCH_DELETE; BATCH_MOVE and BATCH_COPY have their own checks.
     */
    protected boolean isBatch() {
        return isBatchSave() || isBatchDelete();
    }

    protected boolean isBatchSave() {
        return operation == Operation.BATCH_SAVE;
    }

    protected boolean isBatchDelete() {
        return operation == Operation.BATCH_DELETE;
    }

    protected boolean isAppUserInfo() {
        return operation == Operation.APP_USER_INFO;
    }

    protected boolean isEarnCoin() {
        return operation == Operation.EARN_COIN;
    }

    protected boolean isConsumeCoin() {
        return operation == Operation.CONSUME_COIN;
    }

    protected boolean isLogout() {
        return operation == Operation.LOGOUT;
    }

    protected boolean isLinkUser() {
        return operation == Operation.LINK_USER;
    }

    protected boolean isUnlinkUser() {
        return operation == Operation.UNLINK_USER;
    }

    protected boolean isDownload() {
        return operation == Operation.DOWNLOAD;
    }

    protected boolean isUpload() {
        return operation == Operation.UPLOAD;
    }

    protected boolean isGetInstall() {
        return operation == Operation.GET_INSTALL;
    }

    boolean isForceSave() {
        return operation == Operation.FORCE_SAVE;
    }

    protected boolean isReqAd() {
        return operation == Operation.REQ_AD;
    }

    protected boolean isTrackAd() {
        return operation == Operation.TRACK_AD;
    }

    protected boolean isFindSections() {
        return operation == Operation.FIND_SECTIONS;
    }

    protected boolean isFindSectionItems() {
        return operation == Operation.FIND_SECTION_ITEMS;
    }

    protected boolean isAddMessage() {
        return operation == Operation.ADD_MESSAGE;
    }

    protected boolean isCreateFolder() {
        return operation == Operation.CREATE_FOLDER;
    }

    protected boolean isFindFiles() {
        return operation == Operation.FIND_FILES;
    }

    protected boolean isMove() {
        return operation == Operation.MOVE;
    }

    protected boolean isCopy() {
        return operation == Operation.COPY;
    }

    protected boolean isShare() {
        return operation == Operation.SHARE;
    }

    protected boolean isCheckPassword() {
        return operation == Operation.CHECK_PASSWORD;
    }

    protected boolean isValidateUsername() {
        return operation == Operation.VALIDATE_USERNAME;
    }

    protected boolean isChangePassword() {
        return operation == Operation.CHANGE_PASSWORD;
    }

    protected boolean isStatistics() {
        return operation == Operation.STATISTICS;
    }

    protected boolean isCampaignList() {
        return operation == Operation.CAMPAIGN_LIST;
    }

    protected boolean isBatchMove() {
        return operation == Operation.BATCH_MOVE;
    }

    protected boolean isBatchCopy() {
        return operation == Operation.BATCH_COPY;
    }

    /**
     * Command whose request parts are the public fields, as built by createCommand. parse ignores
     * the reply, and submit and execute both just run responseTask, so the callback passed to
     * submit is not used here.
     */
    public static class CommandImpl extends Command {

        CommandImpl(Operation operation) {
            super(operation);
        }

        @Override
        public String getRequestBody() {
            return requestBody;
        }

        @Override
        public String getRequestUrl() {
            return requestUrl;
        }

        @Override
        public int getRequestMethod() {
            return requestMethod;
        }

        @Override
        public void parse(JSONObject result) throws LCException {

        }

        @Override
        public void submit(LCCallback<?> callback) {
            responseTask.execute();
        }

        public void execute() {
            responseTask.execute();
        }

    }

    /**
     * Base for the three codes below: 1000 + 100 = 1100, 1101 and 1102.
     */
    public final static int SAVE_OBJECT = 1000;

    public static final int OP_CREATE_OR_UPDATE = SAVE_OBJECT + 100;
    public static final int OP_FETCH = SAVE_OBJECT + 101;
    public static final int OP_DELETE = SAVE_OBJECT + 102;

    /**
     * Returns this for chaining; null makes process run work inline.
     */
    public Command processOn(Handler processHandler) {
        this.processHandler = processHandler;
        return this;
    }

    /**
     * Returns this for chaining; null makes callback run work inline.
     */
    public Command callbackOn(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
        return this;
    }

    /**
     * With a handler the runnable is queued and runs later on that handler's thread; without one
     * it finishes before this returns.
     */
    public void process(Runnable runnable) {
        if (processHandler != null) {
            processHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * With a handler the runnable is queued and runs later on that handler's thread; without one
     * it finishes before this returns.
     */
    public void callback(Runnable runnable) {
        if (callbackHandler != null) {
            callbackHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
