package as.leap;

import android.app.Activity;

import as.leap.external.social.common.AuthType;
import as.leap.external.social.google.GooglePlatform;
import as.leap.external.social.google.GoogleProvider;

/**
 * Utility class for working with LCUser objects linked to GooglePlatform accounts
 */
public final class LCGoogleUtils {

    /**
     * Taken from the provider on first use and then reused until initialize replaces the provider.
     */
    private static GooglePlatform platform;

    private static GoogleProvider provider;

    private static boolean initialized = false;

    private LCGoogleUtils () { }

    /**
     * Get the platform (communication bridge with google) of the provider
     */
    public static GooglePlatform getPlatform () {
        if (null != platform) {
            return platform;
        }
        // Before initialize there is no provider, so this returns null instead of throwing.
        if (null == getProvider()) {
            return null;
        }
        platform = (GooglePlatform) getProvider().getPlatform();
        return platform;
    }

    /**
     * Get the provider
     */
    public static GoogleProvider getProvider () {
        return provider;
    }

    /**
     * Initializes the LCGoogleUtils class - this must be called before using any other methods in the
     * class.
     *
     * @param clientId the client id for the app
     * @param clientSecret the client secret for the app
     */
    public static void initialize (String clientId, String clientSecret) {
        // Calling initialize again replaces the provider and registers the new one.
        provider = new GoogleProvider(clientId, clientSecret);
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
        // Throws IllegalStateException before initialize.
        checkInitialized();
        // The activity is set on the provider before login starts so the flow can bind to its
        // lifecycle.
        getProvider().setContext(context);
        LCUserManager.authorizeProvider(getAuthType(), callback);
    }

    /**
     * Determines if the LCUser is linked to a GooglePlatform account.
     *
     * @param user the LCUser to check for the GooglePlatform account
     * @return true if the user is linked to a GooglePlatform account.
     */
    public static boolean isLinked (LCUser user) {
        // This has no initialization check; before initialize the provider is null and this call
        // throws NullPointerException.
        return user.getAuthDataKeys().contains(getAuthType().get());
    }

    /**
     * Links GooglePlatform to an existing LCUser.
     *
     * @param user the LCUser to link to the GooglePlatform account
     * @param context the valid Activity to bind lifecycle
     * @param callback the callback to invoke when it finishes
     */
    public static void linkInBackground (LCUser user, Activity context, SaveCallback callback) {
        checkInitialized();
        getProvider().setContext(context);
        LCUserManager.linkAuthProvider(user, getAuthType(), callback);
    }

    /**
     * Unlinks the LCUser from the GooglePlatform account
     *
     * @param user the LCUser to unlink from the GooglePlatform account
     * @param callback the callback to invoke when it finishes
     */
    public static void unlinkInBackground (LCUser user, SaveCallback callback) {
        checkInitialized();
        // When the user is not linked, the callback is still completed with nulls, so callers
        // always get a result.
        if (LCGoogleUtils.isLinked(user)) {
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
                    "You must call LCGoogleUtils.initialize() before using LCGoogleUtils");
        }
    }

    private static AuthType getAuthType () {
        return getProvider().getAuthType();
    }
}
