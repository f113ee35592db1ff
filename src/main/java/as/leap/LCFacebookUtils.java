package as.leap;

import android.app.Activity;

import as.leap.exception.LCExceptionHandler;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.facebook.FacebookPlatform;
import as.leap.external.social.facebook.FacebookProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility functions for working with LCUser and Facebook accounts.
 */
public final class LCFacebookUtils {
    /**
     * Shared static state. initialize must run before the methods that call checkInitialized.
     */
    private static boolean initialized;
    private static FacebookProvider provider;
    private static FacebookPlatform platform;

    private LCFacebookUtils() {
    }

    /**
     * Initializes LCFacebookUtils.
     *
     * @param appId     Facebook application ID.
     * @param appSecret Facebook secret code.
     */
    public static void initialize(String appId, String appSecret) {
        // Each call creates a new provider and registers it with LCUser.
        provider = new FacebookProvider(appId, appSecret);
        platform = null;
        LCUser.registerAuthProvider(getProvider());
        initialized = true;
    }

    /**
     * Created lazily from the provider and cached until initialize replaces the provider. Returns
     * null while no provider exists.
     */
    public static FacebookPlatform getPlatform() {
        if (platform != null) {
            return platform;
        }
        if (getProvider() == null) {
            return null;
        }
        platform = (FacebookPlatform) getProvider().getPlatform();
        return platform;
    }

    public static FacebookProvider getProvider() {
        return provider;
    }

    /**
     * Logs in a user using Facebook. This method delegates to the Facebook SDK
     * to authenticate the user, and then automatically logs in (or creates, in
     * the case where it is a new user) a LCUser.
     *
     * @param activity The activity making the login request.
     * @param callback Callback for login.
     */
    public static void logInInBackground(Activity activity, final LogInCallback<LCUser> callback) {
        checkInitialized();
        logInInBackground(null, activity, callback);
    }

    /**
     * Logs in a user using Facebook. This method delegates to the Facebook SDK
     * to authenticate the user, and then automatically logs in (or creates, in
     * the case where it is a new user) a LCUser.
     *
     * @param activity The activity making the login request.
     * @param callback Callback for login.
     */
    public static void logInInBackground(List<String> permissions, Activity activity, final LogInCallback<LCUser> callback) {
        checkInitialized();
        // Permissions are replaced only by a non-empty list; null or empty keeps the provider's
        // current ones.
        if (null != permissions && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        // The provider gets the activity before authorization starts.
        getProvider().setContext(activity);
        LCUserManager.authorizeProvider(getAuthType(), callback);
    }

    /**
     * Logs in with existing authentication data.
     *
     * @param uid         The Facebook id of facebook account.
     * @param accessToken The access token of facebook account.
     * @param expireAt    the expire date, in milliseconds.
     */
    public static void logInInBackground(String uid, String accessToken, long expireAt, LogInCallback<LCUser> callback) {
        // Uses the provider directly, so initialize must have been called first. expireAt is sent
        // as expiration_date in milliseconds.
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", accessToken);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("accessToken", je);
        }
        try {
            authData.put("id", uid);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("facebookId", je);
        }
        try {
            authData.put("expiration_date", expireAt);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("expirationDate", je);
        }
        // The provider restores its state from the same data that is sent for login, so both
        // agree.
        getProvider().restoreAuthentication(authData);
        LCUserManager.logInWithAuthData(getAuthType(), authData, callback);
    }

    /**
     * Determines whether an LCUser is linked to Facebook.
     *
     * @return True if the user is linked to Facebook, false otherwise.
     */
    public static boolean isLinked(LCUser user) {
        // Linked means the user's auth data holds the provider's auth type key. The provider must
        // exist, so initialize must come first.
        return user.getAuthDataKeys().contains(getAuthType().get());
    }

    /**
     * Use this method to get facebook permissions before link.
     *
     * @param user        The LCUser to link to Facebook.
     * @param permissions Get read and write permissions to the facebook SNS.
     * @param callback    callback when complete link.
     */
    public static void linkInBackground(LCUser user, List<String> permissions, Activity activity, SaveCallback callback) {
        checkInitialized();
        if (null != permissions && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        getProvider().setContext(activity);
        LCUserManager.linkAuthProvider(user, getAuthType(), callback);
    }

    /**
     * @see #linkInBackground(LCUser, List, Activity, SaveCallback)
     */
    public static void linkInBackground(LCUser user, Activity activity, SaveCallback callback) {
        linkInBackground(user, null, activity, callback);
    }

    /**
     * Same preconditions and auth data layout as the token-based logInInBackground.
     */
    public static void linkInBackground(LCUser user, String uid, String accessToken,
                                        long expireAt, SaveCallback callback) {
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", accessToken);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("accessToken", je);
        }
        try {
            authData.put("id", uid);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("facebookId", je);
        }
        try {
            authData.put("expiration_date", expireAt);
        } catch (JSONException je) {
            throw LCExceptionHandler.encodeJsonError("expirationDate", je);
        }
        getProvider().restoreAuthentication(authData);
        LCUserManager.linkWithAuthData(user, getAuthType(), authData, callback);
    }

    /**
     * Unlinks tha issued LCUser from a Facebook account.
     *
     * @param user     The LCUser to unlink from Facebook.
     * @param callback callback when complete unlink.
     */
    public static void unlinkInBackground(LCUser user, SaveCallback callback) {
        checkInitialized();
        if (isLinked(user)) {
            LCUserManager.unlinkAuthData(user, getAuthType(), callback);
        } else if (null != callback) {
            callback.internalDone(null, null);
        }
    }

    private static void checkInitialized() {
        // Thrown for any call that needs Facebook set up before initialize has run.
        if (!initialized) {
            throw new IllegalStateException("You must call LCFacebookUtils.initialize() before using LCFacebookUtils");
        }
    }

    private static AuthType getAuthType() {
        return getProvider().getAuthType();
    }
}
