package as.leap;

import android.app.Activity;

import as.leap.external.social.common.AuthType;
import as.leap.external.social.instagram.InstagramPlatform;
import as.leap.external.social.instagram.InstagramProvider;

import java.util.List;

/**
 * Utility class for working with LCUser objects linked to Instagram accounts
 */
public final class LCInstagramUtils {

    private static InstagramPlatform platform;

    private static InstagramProvider provider;

    private static boolean initialized = false;

    private LCInstagramUtils () { }

    /**
     * Get the platform (communication bridge with instagram) of the provider
     */
    public static InstagramPlatform getPlatform () {
        // Built from the provider on first use and then cached until initialize replaces the
        // provider.
        if (null != platform) {
            return platform;
        }
        // Before initialize this returns null instead of throwing.
        if (null == getProvider()) {
            return null;
        }
        platform = (InstagramPlatform) getProvider().getPlatform();
        return platform;
    }

    /**
     * Get the provider
     */
    public static InstagramProvider getProvider () {
        return provider;
    }

    /**
     * Initializes the LCInstagramUtils class - this must be called before using any other methods in the
     * class.
     *
     * @param clientId the client id for the app
     * @param clientSecret the client secret for the app
     */
    public static void initialize (String clientId, String clientSecret) {
        // Calling initialize again replaces and re-registers the provider.
        provider = new InstagramProvider(clientId, clientSecret);
        platform = null;
        LCUser.registerAuthProvider(getProvider());
        initialized = true;
    }

    /**
     * Obtains a LCUser powered by the API callback
     *
     * @param context the valid Activity to bind lifecycle
     * @param callback the callback to invoke when it finishes, where the LCUser will be passed as parameter
     */
    public static void logInInBackground (Activity context, final LogInCallback<LCUser> callback) {
        // Null permissions means the provider's current permissions stay unchanged.
        logInInBackground(context, null, callback);
    }

    /**
     * Obtains a LCUser powered by the API callback
     * Pass the permissions you need; they are only applied when the list is not empty.
     *
     * @param context the valid Activity to bind lifecycle
     * @param permissions detail permission you need
     * @param callback the callback to invoke when it finishes, where the LCUser will be passed as parameter
     */
    public static void logInInBackground (Activity context, List<String> permissions,
                                          final LogInCallback<LCUser> callback) {
        // Throws IllegalStateException before initialize.
        checkInitialized();
        // A null or empty list leaves earlier permissions in place, so permissions set by a
        // previous login carry over.
        if (null != permissions && 0 < permissions.size()) {
            getProvider().setPermissions(permissions);
        }
        // The activity must be set before login starts so the flow can use it.
        getProvider().setContext(context);
        LCUserManager.authorizeProvider(getAuthType(), callback);
    }

    /**
     * Determines if the LCUser is linked to a InstagramPlatform account.
     *
     * @param user the LCUser to check for the InstagramPlatform account
     * @return true if the user is linked to a InstagramPlatform account.
     */
    public static boolean isLinked (LCUser user) {
        // This has no initialization check; before initialize the provider is null and this call
        // throws NullPointerException.
        return user.getAuthDataKeys().contains(getAuthType().get());
    }

    /**
     * Links InstagramPlatform to an existing LCUser.
     *
     * @param user the LCUser to link to the InstagramPlatform account
     * @param context the valid Activity to bind lifecycle
     * @param callback the callback to invoke when it finishes
     */
    public static void linkInBackground (LCUser user, Activity context, SaveCallback callback) {
        checkInitialized();
        getProvider().setContext(context);
        LCUserManager.linkAuthProvider(user, getAuthType(), callback);
    }

    /**
     * Unlinks the LCUser from the InstagramPlatform account
     *
     * @param user the LCUser to unlink from the InstagramPlatform account
     * @param callback the callback to invoke when it finishes
     */
    public static void unlinkInBackground (LCUser user, SaveCallback callback) {
        checkInitialized();
        // When the user is not linked, the callback is completed with nulls instead of calling the
        // server.
        if (LCInstagramUtils.isLinked(user)) {
            LCUserManager.unlinkAuthData(user, getAuthType(), callback);
        } else {
            if (null != callback) {
                callback.internalDone(null, null);
            }
        }
    }

    private static void checkInitialized () {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call LCInstagramUtils.initialize() before using LCInstagramUtils");
        }
    }

    private static AuthType getAuthType () {
        return getProvider().getAuthType();
    }
}
