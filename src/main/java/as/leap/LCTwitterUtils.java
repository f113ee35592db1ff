package as.leap;

import android.app.Activity;

import as.leap.exception.LCExceptionHandler;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.twitter.TwitterPlatform;
import as.leap.external.social.twitter.TwitterProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility functions for working with Twitter users. 
 */
public final class LCTwitterUtils {
	
	
	
	private LCTwitterUtils() {}
	
	private static boolean initialized = false;
	private static TwitterProvider provider;
	private static TwitterPlatform platform;
	
	public static TwitterPlatform getPlatform() {
		if (platform != null) {
			return platform;
		}
		// Returns null until initialize() has run, because the provider is only created there.
		if (getProvider() == null) {
			return null;
		}
		
		// The platform is cached on first use, until a later initialize() replaces the provider.
		platform = (TwitterPlatform) getProvider().getPlatform();

        return platform;
	}
	
	public static TwitterProvider getProvider() {
		return provider;
	}

	/**
	 * Initializes Twitter integration with your LeapCloud application. This must be called before
	 * LCTwitterUtils can be used.
	 * 
	 * @param oauthKey The "Consumer Key" for your Twitter application.
	 * @param oauthSecret The "Consumer Secret" for your Twitter application.
	 */
	public static void initialize(String oauthKey, String oauthSecret) {
		provider = new TwitterProvider(oauthKey, oauthSecret);
		platform = null;
		// Registering makes the provider findable by its auth type for login and linking. It also
		// restores it from the current user's stored auth data.
		LCUser.registerAuthProvider(getProvider());
		// Set only after registration, so ensureInitialized() passes only once the provider is
		// reachable through LCUser.
		initialized = true;
	}
	
	/**
	 * Logs in a user using Twitter. This may be cancelled by the user. When completed, the user
	 * will be linked to a LCUser.
	 * 
	 * @param activity The Activity used by the Twitter provider.
	 * @param callback
	 *            The callback to be called upon completion.
	 */
	public static void logInInBackground(Activity activity, LogInCallback<LCUser> callback) {
		ensureInitialized();
		// The provider is shared, so it gets this Activity before every authorization flow.
		getProvider().setContext(activity);
		LCUserManager.authorizeProvider(getCurrentAuthType(), callback);
	}

	/**
	 * <p>Logs in a user using Twitter.</p>
	 * <p></p>
	 * You should only call this method when you have an access token and access token secret
	 * to complete the login process.
	 * 
	 * @param screenName The Twitter screen name of the user.
	 * @param accessToken An accessToken for your Twitter application.
	 * @param accessTokenSecret An accessTokenSecret for your Twitter application.
	 * @param callback The callback to be called upon completion.
	 */
	public static void logInBackground(String screenName, String accessToken, String accessTokenSecret, LogInCallback<LCUser> callback) {
		// The keys are "auth_token", "auth_token_secret" and "screen_name", as TwitterProvider
		// reads and writes them. Both token overloads build the same map.
		JSONObject authData = new JSONObject();
		try {
			authData.put("auth_token", accessToken);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("accessToken", e);
		}
		try {
			authData.put("auth_token_secret", accessTokenSecret);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("facebookId", e);
		}
		try {
			authData.put("screen_name", screenName);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("screenName", e);
		}

		// Requires initialize(), since the provider is null before it. The tokens are loaded into
		// the provider before the server login starts.
		getProvider().restoreAuthentication(authData);
        LCUserManager.logInWithAuthData(getCurrentAuthType(), authData, callback);
    }

	/**
	 * Checks whether a user is linked to Twitter.
	 * 
	 * @param user
	 *            User to check for a Twitter link.
	 * @return {@code true} if the user is linked to a Twitter account.
	 */
	public static boolean isLinked(LCUser user) {
		// Only non-null auth types are in this set, so a type cleared to JSON null counts as not
		// linked.
		return user.getAuthDataKeys()
                .contains(getCurrentAuthType().get());
	}
	
	/**
	 * Links Twitter to an existing LCUser. This may be cancelled by the user.
	 * 
	 * @param user
	 *            User to link to Twitter.
	 * @param callback
	 *            The callback to be called upon completion.
	 */
	public static void linkInBackground(LCUser user, Activity context, SaveCallback callback) {
		ensureInitialized();
		getProvider().setContext(context);
		LCUserManager.linkAuthProvider(user, getCurrentAuthType(), callback);
	}

	/**
	 * Links Twitter to an existing LCUser using an existing access token.
	 * 
	 * @param user
	 *            User to link to Twitter.
	 * @param screenName The Twitter screen name of the user.
	 * @param accessToken An accessToken for your Twitter application.
	 * @param accessTokenSecret An accessTokenSecret for your Twitter application.
	 * @param callback The callback to be called upon completion.
	 */
	public static void linkInBackground(LCUser user, String screenName, String accessToken, String accessTokenSecret, SaveCallback callback) {
		JSONObject authData = new JSONObject();
		try {
			authData.put("auth_token", accessToken);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("accessToken", e);
		}
		try {
			authData.put("auth_token_secret", accessTokenSecret);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("facebookId", e);
		}
		try {
			authData.put("screen_name", screenName);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("screenName", e);
		}

		// The provider is loaded with these tokens before the save. It keeps them even if the save
		// fails.
		getProvider().restoreAuthentication(authData);
		LCUserManager.linkWithAuthData(user, getCurrentAuthType(), authData, callback);
	}
	

	/**
	 * Unlinks a user from Twitter.
	 * 
	 * @param user User to unlink from Twitter.
	 * @param callback
	 *            The callback to be called upon completion; called with no error
	 *            if the user is not linked to Twitter.
	 */
	public static void unlinkInBackground(LCUser user, SaveCallback callback) {
		ensureInitialized();
		// An unlinked user completes at once with a null error and nothing is saved.
		if (isLinked(user)) {
			// This empties the Twitter entry of authData and saves the user, which removes the
			// link on the server side.
			LCUserManager.unlinkAuthData(user, getCurrentAuthType(), callback);
		} else if (callback != null) {
			callback.internalDone(null, null);
		}
	}

	// Utility methods
	private static void ensureInitialized() {
		if (!initialized) {
			throw new IllegalStateException("You must call "
					+ "LCTwitterUtils.initialize() before using LCTwitterUtils");
		}
	}

	private static AuthType getCurrentAuthType() {
		return getProvider().getAuthType();
	}
}
