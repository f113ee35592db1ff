/*
 * Static helpers that turn user actions into calls that reach the server: most build a UserCommand
 * around an LCUser and submit it asynchronously, while saves go through LCDataManager. The
 * third-party flows look up the provider that LCUser registered under the auth type's key and call
 * its authorize method. On success they pass the provider's auth data to logInWithAuthData or
 * linkWithAuthData, which store it on a user, send the login or save, and then hand the stored
 * data back to the provider. Password change runs two commands in order: a check of the old
 * password, then the change.
 */
package as.leap;

import android.app.ProgressDialog;
import android.view.Window;

import as.leap.exception.LCException;
import as.leap.exception.LCOAuthException;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;

import org.json.JSONObject;

import unnamed.UserCommand;

/**
 * Static utils for user authentication.
 * 
 */
public final class LCUserManager {
	
	private LCUserManager() {}
	
	public static void signUpInBackground(LCUser user, final SignUpCallback callback) {
        new UserCommand(Command.Operation.SIGN_UP, user).submitAsync(callback);
	}
	
	public static void saveInBackground(LCUser user, final SaveCallback callback) {
		saveUser(user, callback);
	}

    public static void saveInBackground(LCUser user) {
        saveInBackground(user, null);
    }
	
	/**
	 * Saves go through LCDataManager.saveTreeWith, and the factory supplies a SAVE UserCommand for
	 * each LCUser target that the save walks.
	 */
	private static void saveUser(LCUser user, final SaveCallback callback) {
		LCDataManager.saveTreeWith(user, callback, new LCDataManager.CommandFactory<LCUser>() {
            @Override
            public Command create(LCUser target) {
                return new UserCommand(Command.Operation.SAVE, target);
            }
        });
	}

	
	public static void fetchInBackground(LCUser user, final GetCallback callback) {
		LCDataManager.fetchInBackground(user, callback);
	}
	
	public static void deleteInBackground(LCUser user, DeleteCallback callback) {
		new UserCommand(Command.Operation.DELETE, user).submitAsync(callback);
	}

    public static void deleteInBackground(LCUser user) {
        deleteInBackground(user, null);
    }
	
	public static void logInInBackground(String username, String password, final LogInCallback<LCUser> callback) {
		// The user exists only to carry the credentials. setPassword keeps the password in a
		// private field rather than as a regular field.
		LCUser user = new LCUser();
		user.setUserName(username);
		user.setPassword(password);
		loginUser(user, callback);
	}
	
	public static <T extends LCUser> void logInInBackground(String username, String password, Class<T> clazz, final LogInCallback<T> callback) {
		LCUser user = LCObject.create(clazz);
		user.setUserName(username);
		user.setPassword(password);
		loginUser(user, callback);
	}
	
	private static <T extends LCUser> void loginUser(LCUser user, final LogInCallback<T> callback) {
        new UserCommand(Command.Operation.LOGIN, user).submitAsync(callback);
	}
	
	public static void logInWithAuthData(final AuthType authType, JSONObject authData, final LogInCallback<LCUser> callback) {
		LCUser user = LCUser.create(LCUser.class);
		// setAuthData stores the data under the auth type's key and marks the user dirty. For any
		// type other than anonymous, it also clears the user's anonymous auth data.
		user.setAuthData(authType.get(), authData);
		
		final ProgressDialog dialog = new ProgressDialog(LeapCloud.getApplicationContext());
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage("Loading...");
		
		// The callback is a raw LogInCallback. Its done(AbstractUser) casts to LCUser and forwards
		// to onLoggedIn.
		loginUser(user, new LogInCallback() {
			public void onLoggedIn(final LCUser user, LCException e) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if(e==null) {
					// restoreAuthData does nothing unless the user is saved and a provider is
					// registered for this type. If the provider rejects the data, the auth data is
					// removed from the user.
					user.restoreAuthData(authType.get());
				}
				if (callback != null) {
					callback.done(user, e);
				}
			}

			@Override
			public void done(AbstractUser user, LCException e) {
				onLoggedIn((LCUser) user, e);			
			}
			
			
		});
	}
	
	static void authorizeProvider(AuthType authType, final LogInCallback<LCUser> callback) {
		// A provider is found only if one was registered first, as LCTwitterUtils.initialize does
		// through LCUser.registerAuthProvider.
		if (!LCUser.getAuthProviders().containsKey(authType.get())) {
			throw new IllegalArgumentException(
					"No authentication provider could be found for the provided authType");
		}
		final AuthenticationProvider provider = LCUser.getAuthProviders().get(
				authType.get());
		provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
			
			@Override
			public void onSuccess() {
				// Login starts only when the platform reports it is authorized. Otherwise, and on
				// onCancel, the caller's callback is never called.
				if (provider.getPlatform().isAuthorized()) {
					LCUserManager.logInWithAuthData(provider.getAuthType(), 
							provider.getAuthData(), callback);
				}
			}
			
			@Override
			public void onError(Throwable e) {
				// Authorization errors reach the caller as an LCOAuthException with a null user.
				callback.internalDone(null, new LCOAuthException(e));
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	static void unlinkAuthData(LCUser user, AuthType authType, final SaveCallback callback) {
		// removeAuthData drops the key from authDataKeys, writes an empty JSON object in its place
		// and marks the user dirty, so the save then sends the change.
		user.removeAuthData(authType.get());
		LCUserManager.saveInBackground(user, callback);
	}
	
	static void linkAuthProvider(final LCUser user, AuthType authType, final SaveCallback callback) {
		if (!LCUser.getAuthProviders().containsKey(authType.get())) {
			throw new IllegalArgumentException(
					"No authentication provider could be found for the provided authType");
		}
		final AuthenticationProvider provider = LCUser.getAuthProviders().get(
				authType.get());
		provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
			
			@Override
			public void onSuccess() {
				if (provider.getPlatform().isAuthorized()) {
					LCUserManager.linkWithAuthData(user, provider.getAuthType(), 
							provider.getAuthData(), callback);
				}
			}
			
			@Override
			public void onError(Throwable e) {
				// Link errors are wrapped in a plain LCException.
				callback.internalDone(null, new LCException(e));
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	public static void linkWithAuthData(final LCUser user, final AuthType authType, final JSONObject authData, final SaveCallback callback) {
		// This is read before setAuthData, because for a non-anonymous type setAuthData clears the
		// anonymous data. If the save fails, that data is put back; setAnonymousAuthData ignores a
		// null value.
		final JSONObject previousAuthData = user.getAnonymousAuthData();
		user.setAuthData(authType.get(), authData); 

		LCUserManager.saveInBackground(user, new SaveCallback() {
			@Override
			public void done(LCException e) {
				if (e == null) {
					user.restoreAuthData(authType.get());
				} else {
					user.setAnonymousAuthData(previousAuthData);
				}

				if (callback != null) {
					callback.done(e);
				}
			}
		});
	}
	
	public static void requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
		LCUser user = new LCUser();
		user.setEmail(email);
        new UserCommand(Command.Operation.REQUEST_PASSWORD_RESET, user).submitAsync(callback);
	}

	public static void requestEmailVerifyInBackground(String email, RequestEmailVerifyCallback callback) {
	    LCUser user = new LCUser();
	    user.setEmail(email);
        new UserCommand(Command.Operation.REQUEST_EMAIL_VERIFY, user).submitAsync(callback);
	}
	
	public static void becomeInBackground(String sessionToken, LogInCallback<LCUser> callback) {
        // The command is built from the session token alone, without a user object.
        new UserCommand(Command.Operation.BECOME, sessionToken).submitAsync(callback);
	}
	
	public static void checkPasswordInBackground(String username, String password, CheckPasswordCallback callback) {
        LCUser user = new LCUser();
        user.setUserName(username);
        user.setPassword(password);
        new UserCommand(Command.Operation.CHECK_PASSWORD, user).submitAsync(callback);
	}
	
	public static void checkUsernameExistInBackground(String username, ValidateUsernameCallback callback) {
        LCUser user = new LCUser();
        user.setUserName(username);
        new UserCommand(Command.Operation.VALIDATE_USERNAME, user).submitAsync(callback);
	}
	
	public static void changePasswordInBackground(String username, String oldPassword, final String newPassword, final ChangePasswordCallback callback) {
		// The new password is sent only if the check of the old password succeeds. A failed check
		// ends with internalDone(null, e) when a callback is given.
		checkPasswordInBackground(username, oldPassword, new CheckPasswordCallback() {
			
			@Override
			public void done(LCException e) {
				if (e != null) {
					if (callback != null) {
						callback.internalDone(null, e);
					}
					return;
				}
				
				LCUser user = LCUser.getCurrentUser();
				
				// The temporary user carries only the new password and an object id, and the id is
				// taken from the current user, not from the username argument.
				LCUser tempUser = new LCUser();
				tempUser.setPassword(newPassword);
				tempUser.setObjectId(user.getObjectId());
                new UserCommand(Command.Operation.CHANGE_PASSWORD, tempUser).submitAsync(callback);
			}
		});
	}

}
