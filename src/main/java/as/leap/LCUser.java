package as.leap;

import android.text.TextUtils;

import as.leap.exception.LCExceptionHandler;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;
import as.leap.utils.FileHandles;
import as.leap.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonDecoder;
import unnamed.ObjectEncoder;
import unnamed.ObjectValue;

/**
 * A user of the application.<br>
 * It can be used to support signing up and logging in.
 */

@LCClassName("_User")
public class LCUser extends AbstractUser {
	
	/**
	 * Creates a new LCUser.
	 */
	public LCUser() {
		// A new user starts unsaved with no auth data. The view is read-only but live, so callers
		// see later changes to authDataKeys.
		this.authData = new JSONObject();
		this.saved = false;
		this.authDataKeys = new HashSet<String>();
		this.authDataKeysView = Collections.unmodifiableSet(authDataKeys);
	}
	
	/**
	 * Guards currentUser and currentUserLoaded. Each user's own fields are guarded by its instance
	 * lock.
	 */
	private static final Object currentUserLock = new Object();
	private static final Map<String, AuthenticationProvider> authProviders = new HashMap<String, AuthenticationProvider>();
	private static LCUser currentUser = null;
	
	/**
	 * True once the disk has been checked. It separates "not loaded yet" from "loaded and there is
	 * none".
	 */
	private static boolean currentUserLoaded = false;

	private static boolean automaticUser;

	/**
	 * The ID of the logged in user, or null if not logged in or if not saved to server yet.
	 *
	 * @return {@link #getObjectId}
	 */
	public static String getCurrentUserId() {
		LCUser user = null;

		synchronized (currentUserLock) {
			user = getCurrentUser();
		}
		
		if (user == null) {
			return null;
		}
		return user.getObjectId();
	}

	/**
	 * The user counts as saved and authenticated straight away and replaces the current user
	 * without being written to disk.
	 */
	static <T extends LCUser> LCUser createWithAuthData(Class<T> castClass, AuthType authType, JSONObject authData) {
		LCUser user = null;
		
		if (castClass == null) {
			user = create(LCUser.class);
		} else {
			user = create(castClass);
		}
		
		synchronized (user.lock) {
			user.saved = true;
			user.authenticated = true;
			try {
				user.authData.put(authType.get(), authData);
				user.authDataKeys.add(authType.get());
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("authData", e);
			}
			
		}
		
		synchronized (currentUserLock) {
			currentUser = user;
			currentUserLoaded = false;
		}
		
		return user;
	}
	
	/**
	 * Gets the currently logged in LCUser.
	 * 
	 * @param clz The subclass which will be returned.
	 * @return The current user, or null if there is none.
	 */
	public static <T extends LCUser> LCUser getCurrentUser(Class<T> clz) {
		// Three paths: the cached user; no user after the disk was already checked; or a first
		// read of the "currentUser" file.
		LeapCloud.checkInitialized();
		
		final LCUser user;
		final boolean retrieved;
		synchronized (currentUserLock) {
			user = currentUser;
			retrieved = currentUserLoaded;
		}
		
		if (user != null) {
			return user;
		} else if(retrieved) {
			if (isAutomaticUserEnabled()) {
				LCAnonymousUtils.createAnonymousUser(clz);
			}
			// Read back from the field, so this is null unless createAnonymousUser set a current
			// user.
			return currentUser;
		} else {
			
			// The file is read outside currentUserLock; only the assignment below holds it.
			LCUser fromDisk = (LCUser) loadFromDisk("currentUser");
			
			synchronized (currentUserLock) {
				currentUser = fromDisk;
				currentUserLoaded = true;
			}
			
			if (fromDisk != null) {
				synchronized (fromDisk.lock) {
					// A user loaded from disk is already saved.
					fromDisk.saved = true;
				}
				
				return fromDisk;
			}
			
			if (isAutomaticUserEnabled()) {
				LCAnonymousUtils.createAnonymousUser(clz);
				return currentUser;
			}
			
			return null;
		}
	}

	/**
	 * Gets the currently logged in user from disk and returns an instance of it.
	 *
	 * @return a LCUser that is the currently logged in user. If no user
	 *         is logged in, then returns null.
	 */
	public static LCUser getCurrentUser() {
		return getCurrentUser(LCUser.class);
	}
	
	/**
	 * Gets the currently logged in user's session token.
	 * 
	 * @return The session token, or null if no user is currently logged in.
	 */
	static String getCurrentSessionToken() {
		final LCUser user = getCurrentUser();
		return user != null ? user.getSessionToken() : null;
	}
	
	/**
	 * Providers are keyed by auth type string, so a second provider of the same type replaces the
	 * first.
	 */
	static void registerAuthProvider(AuthenticationProvider provider) {
		authProviders.put(provider.getAuthType().get(), provider);
		final LCUser user = getCurrentUser();
		if (user != null) {
			// This may drop the current user's entry for this type if the provider rejects the
			// stored data.
			user.restoreAuthData(provider.getAuthType().get());
		}
	}
	
	static Map<String, AuthenticationProvider> getAuthProviders() {
		return Collections.unmodifiableMap(authProviders);
	}
	
	/**
	 * Clears the user session.<br>
	 * It is typically used to log out users when they quit your application. If there is no
	 * current user, it is a no-op.
	 */
	public static void logOut() {
        LeapCloud.checkInitialized();
		LCUser currentUser = null;

		synchronized (currentUserLock) {
			currentUser = LCUser.currentUser;
		}
		
		if (currentUser != null) {
			synchronized (currentUser.lock) {
				// Clear the link on disk.
				for (String key : currentUser.getAuthDataKeys()) {
					currentUser.unlinkAuthProvider(key);
				}
		
				// The session is forever gone.
				currentUser.saved = false;
				currentUser.newUser = false;
				currentUser.sessionToken = null;
			}
		}
		
		synchronized (currentUserLock) {
			// currentUserLoaded is left untouched. After a loaded session, the next getCurrentUser
			// does not read the deleted file again.
			LCUser.currentUser = null;
		}
        FileHandles.absolute(LeapCloud.getDataDir(), "currentUser")
                .delete();
	}
	
	/**
	 * Enables automatic creation of anonymous users. After calling this method,
	 * LCUser.getCurrentUser() will always have a value.
	 */
	public static void enableAutomaticUser() {
		LCUser.automaticUser = true;
	}
	
	static boolean isAutomaticUserEnabled() {
		return LCUser.automaticUser;
	}
	
	/**
	 * Constructs a query for LCUser.
	 * 
	 * @return A LCQuery for a user.
	 */
	public static LCQuery<LCUser> getQuery() {
		return LCQuery.getQuery(LCUser.class);
	}

	/**
	 * Checks whether this user is authenticated, either by its authentication flag
	 * or by being the current user of the app with a session token.
	 * 
	 * @return {@code true} If this user is authenticated.
	 */
	public boolean isAuthenticated()  {
		// A user without the authenticated flag counts only if it has a session token and the same
		// objectId as the current user.
		synchronized (lock) {
			LCUser current = getCurrentUser();
			return hasAuthenticatedFlag()
					|| (sessionToken != null && current != null && getObjectId() != null
					&& getObjectId().equals(current.getObjectId()));
		}
	}
	
	boolean hasAuthenticatedFlag() {
		synchronized (lock) {
			return authenticated;
		}
	}
	
	static void clearCurrentUser() {
		synchronized (currentUserLock) {
			currentUser = null;
			currentUserLoaded = false;
		}
	}

	void persistAsCurrentUser() {
		synchronized (LCUser.class) {
			// Cleared first, so pending password or auth data changes no longer make needsSave()
			// true.
			this.dirty = false;
			
			if (isTransient()) {
				throw new IllegalStateException(
						"Cannot save a LCUser until it has been signed up. Call signUp first.");
			}

			// An unsaved user first ends whatever session is current, deauthorizing its providers
			// and deleting the file before this user takes over.
			if(!isSaved()) {
				logOut();
			}
			
			synchronized (currentUserLock) {
				currentUser = this;
			}
			this.saved = true;
			// After persisting, authentication rests on the session token matching the current
			// user, as isAuthenticated() checks.
			this.authenticated = false;
			super.saveToDisk("currentUser");
		}
	}
	
	private void unlinkAuthProvider(String authType) {
		synchronized (lock) {
			// Deauthorizes only when a provider is registered for the type and this user holds
			// that type.
			if (authProviders.containsKey(authType) && authDataKeys.contains(authType)) {
				deauthorizeProvider(authProviders.get(authType));
			}
		}
	}
	
	private void deauthorizeProvider(AuthenticationProvider provider) {
		// A provider never given a context (token sign-in) holds no tokens to forget.
		if (provider.getPlatform() != null) {
			provider.deauthorize();
		}
	}
	
	/**
	 * isWritableKey() reports these names as not writable.
	 */
	static final List<String> reservedAuthKeys = new ArrayList<String>(
            Arrays.asList("sessionToken", "isNew", "password", "passport", "emailVerified", "coin", "masterKey", "installationIds"));
	

	final Object lock = new Object();
	
	private boolean saved;
	private Set<String> authDataKeys;
	private final Set<String> authDataKeysView;
	private JSONObject authData;

	
	private String password;

	private String sessionToken;

    private long coin;

    private String passport;
    
    private boolean dirty;

	boolean authenticated = false;

	private boolean newUser;

	private Boolean emailVerified;
	
	@Override
	public void delete(String key) {
		if ("username".equals(key)) {
			throw LCExceptionHandler.removeUserName();
		}
		super.delete(key);
	}

	@Override
	public void put(String key, Object value) {
		synchronized (lock) {
			if ("username".equals(key)) {
				// Setting a username turns an anonymous user into a regular one by dropping its
				// anonymous auth data.
				clearAnonymousAuthData();
			}
			
			if ("password".equals(key)) {
				// The password is kept in its own field as well as passed on to super.put(). A
				// non-String value fails this cast.
				setPassword((String) value);
			}
			
			super.put(key, value);
		}
		
	}
	
	JSONObject getAnonymousAuthData() {
		return this.authData.optJSONObject(AuthType.ANONYMOUS.get());
	}
	
	void setAuthData(String authType, JSONObject authData) {
		// Linking any other type drops anonymous auth data. This method does not take the lock
		// itself.
		if (!authType.equals(AuthType.ANONYMOUS.get())) {
			clearAnonymousAuthData();
		}
		this.authDataKeys.add(authType);
		try {
			this.authData.put(authType, authData);
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("authData", e);
		}
		dirty = true;
	}
	
	void removeAuthData(String authType) {
		synchronized (lock) {
			authDataKeys.remove(authType);
			try {
				// The type is replaced by an empty object rather than removed, so it is still sent
				// in authData when the user is saved.
				authData.put(authType, new JSONObject());
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("authData", e);
			}
			dirty = true;
		}
	}
	
	/**
	 * Restores the registered provider's authentication from the stored auth data,
	 * removing the auth data if the provider does not accept it.
	 */
	public void restoreAuthData(String authType) {
		// Does nothing for an unsaved user or an unregistered type. If the provider does not
		// accept the stored data, the entry is removed.
		synchronized (lock) {
			if (!isSaved()) {
				return;
			}
			
			if (!authProviders.containsKey(authType)) {
				return;
			}
			
			AuthenticationProvider provider = authProviders.get(authType);
			if (!provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType().get()))) {
				removeAuthData(authType);
			}
		}
	}
	
	private void clearAnonymousAuthData() {
		synchronized (lock) {
			if (LCAnonymousUtils.isLinked(this)) {
				authDataKeys.remove(AuthType.ANONYMOUS.get());
				try {
					// A user with an objectId gets JSON null for the anonymous type, which makes
					// encodeForRequest send the password as well. Without an objectId the entry is
					// simply removed.
					if(null != getObjectId()){
						this.authData.put(AuthType.ANONYMOUS.get(), JSONObject.NULL);
					}else {
						this.authData.remove(AuthType.ANONYMOUS.get());
					}
					
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				dirty = true;
			}
		}
	}
	
	public void setAnonymousAuthData(JSONObject anonymousData) {
		synchronized (lock) {
			// A null argument is ignored, so restoring "no anonymous data" leaves authData as it
			// is.
			if (anonymousData != null) {
				authDataKeys.add(AuthType.ANONYMOUS.get());
				try {
					this.authData.put(AuthType.ANONYMOUS.get(), anonymousData);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Returns the set of keys contained in the user's authData.
	 *
	 * @return an unmodifiable set of keys contained in the user's authData.
	 */
	public Set<String> getAuthDataKeys() {
		synchronized (lock) {
			return this.authDataKeysView;
		}
	}

	@Override
	JSONObject encodeForSave(ObjectEncoder objectEncoder) {
		
		JSONObject mapped = null;
		
		synchronized (lock) {
			mapped = super.encodeForSave(objectEncoder);
			try {
				// Empty strings, coin 0 and a null emailVerified are left out of the encoded
				// fields.
				if(!TextUtils.isEmpty(sessionToken)) {
					mapped.put("sessionToken", sessionToken);
				}
				
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("sessionToken", e);
			}
			
			try {
				if(!TextUtils.isEmpty(passport)) {
					mapped.put("passport", passport);
				}
				
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("passport", e);
			}
			
			try {
				if(coin != 0) {
					mapped.put("coin", coin);
				}
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("coin", e);
			}
			
			try {
				if (emailVerified != null) {
					mapped.put("emailVerified", emailVerified);
				}
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("emailVerified", e);
			}

			try {
				if (authData.length() > 0) {
					mapped.put("authData", authData);
				}
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("authData", e);
			}
		}
		// The password is not encoded here.
	
		return mapped;
	}
	
	@Override
	public JSONObject encodeForRequest(Map<String, ObjectValue> operations, ObjectEncoder objectEncoder) {
		
		JSONObject mapped = super.encodeForRequest(operations, objectEncoder);

		try {
			if (authData.length() > 0) {
				mapped.put("authData", authData);
			}
		} catch (JSONException e) {
			throw LCExceptionHandler.encodeJsonError("authData", e);
		}
		// A JSON null anonymous entry marks an upgrade from anonymous. That request must carry the
		// password, which is asserted non-null.
		if (authData.has(AuthType.ANONYMOUS.get())) {
			try {
				if (authData.get(AuthType.ANONYMOUS.get()).equals(JSONObject.NULL)) {
					Validator.assertNotNull(password, "Password", false);
					mapped.put("password", password);
				}
			} catch (JSONException e) {
				throw LCExceptionHandler.encodeJsonError("authData", e);
			}
		} 
		return mapped;
	}
	
	@Override
	void mergeFromServer(JSONObject json, JsonDecoder decodeContext, boolean fetch) {
		// Each field handled here is removed from json before super.mergeFromServer() runs, so it
		// is not stored as a regular field.
		if (json.has("sessionToken")) {
			try {
				sessionToken = json.getString("sessionToken");
			} catch (JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}
			json.remove("sessionToken");
		}

		if (json.has("authData")) {
			try {
				JSONObject newAuthData = json.getJSONObject("authData");
				for (Iterator<String> it = newAuthData.keys(); it.hasNext();) {
					String authType = it.next();
					// Entries are merged into the existing authData, not replacing it. JSON null
					// entries are stored but not added to the key set.
					authData.put(authType, newAuthData.get(authType));
					if (!newAuthData.isNull(authType)) {
						authDataKeys.add(authType);
					}
				}
				
			} catch (JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}
			json.remove("authData");
		}
		
		if (json.has("isNew")) {
			try {
				newUser = json.getBoolean("isNew");

			} catch (JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}
			json.remove("isNew");
		}
		
		if(json.has("passport")) {
			try{
				passport = json.getString("passport");
			}catch(JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}

			json.remove("passport");
		}
		
		if(json.has("coin")) {
			try{
				coin = json.getLong("coin");
			}catch(JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}

			json.remove("coin");
		}
		
		if (json.has("emailVerified")) {
			try {
				emailVerified = json.getBoolean("emailVerified");
			} catch (JSONException e) {
				throw LCExceptionHandler.parseJsonError(e);
			}

			json.remove("emailVerified");
		}
		
		super.mergeFromServer(json, decodeContext, fetch);
	}
	
	@Override
	public void setLoggedIn(boolean loggedIn) {
	}
	
	public boolean isNew() {
		synchronized (lock) {
			return newUser;
			
		}
	}
	
	public Boolean isEmailVerified() {
		return emailVerified;
	}
	
	/**
	 * Checks whether the user is saved.
	 * @return True if the user is saved
	 */
	public boolean isSaved() {
		synchronized (lock) {
			return saved;
		}
	}
	
	/**
	 * Gets the username.
	 * @return The username.
	 */
	public String getUserName() {
		return getString("username");
	}
	
	/**
	 * Sets the username.
	 * 
	 * @param username The username to set.
	 */
	public void setUserName(String username)  {
		put("username", username);
	}
	
	/**
	 * Set the password.
	 * @param password The password to set.
	 */
	@Override
	public void setPassword(String password)  {
		synchronized (lock) {
			this.password = password;	
			dirty = true;
		}
			
	}
	
	// Returns the password.
	@Override
	public String getPassword() {
		return password;
	}
	
	@Override
	boolean needsSave(boolean saveAll) {
		// dirty covers the password and auth data, which are not tracked by the superclass.
		return dirty || super.needsSave(saveAll);
	}
	
	/**
	 * Get the email address.
	 * @return The email address.
	 */
	public String getEmail()  {
		return getString("email");
	}
	
	/**
	 * Sets the email address.
	 * @param email The email address to set.
	 */
	public void setEmail(String email)  {
		put("email", email);
	}
	
	public String getSessionToken() {
		synchronized (lock) {
			return sessionToken;
		}
		
	}
	
	public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
	
	public long getCoin() {
        return coin;
    }
	
	public String getPassportId() {
        return passport;
    }
	
	@Override
	public void validateSave()  {
		final LCUser current = getCurrentUser();
		synchronized (lock) {
			// A user needs either the authenticated flag or an objectId before it can be saved.
			if (!hasAuthenticatedFlag() && null == getObjectId()) {
				throw new IllegalStateException(
						"Cannot save a LCUser until it has been signed up. Call signUp first.");
			}
			if (!hasAuthenticatedFlag() && !isAuthenticated() && isDirty() && 
					(current == null || !getObjectId().equals(current.getObjectId()))) {
				throw new IllegalStateException(
						"Cannot save a LCUser that is not authenticated.");
			}
		}
	}
	
	/**
	 * Drops JSON null entries after a save and clears the matching registered provider's
	 * authentication.
	 */
	private void removeNullAuthData() {
		synchronized (lock) {
			for (Iterator<String> it = authData.keys(); it.hasNext();) {
				String authType = it.next();
				if (authData.isNull(authType)) {
					it.remove();
					authDataKeys.remove(authType);
					if (authProviders.containsKey(authType)) {
						authProviders.get(authType).restoreAuthentication(null);
					}
				}
			}
		}
	}
	
	@Override
	public void handleSaveResult(JSONObject object, Map<String, ObjectValue> operationSet) {
		// Null entries are removed before persisting, so the stored current user never carries
		// them.
		super.handleSaveResult(object, operationSet);
		removeNullAuthData();
		persistAsCurrentUser();
	} 
	
	@Override
	public void fillFromJson(JSONObject json, Map<String, ObjectValue> operationSet) {
		handleSaveResult(json, operationSet);
		// Set after handleSaveResult(), because persisting does not change newUser.
		this.newUser = true;
	}
	
	@Override
	public AbstractUser withFields(JSONObject jsonObject, Map<String, ObjectValue> operationSet) {
		// Every user built here becomes the current user and is written to disk.
		LCUser user = (LCUser) LCObject.fromJson(jsonObject, "_User", true);
		user.persistAsCurrentUser();
		return user;
	}
	
	@Override
	boolean allowsUnsafeWrite() {
		return false;
	}

	@Override
	boolean isWritableKey(String key) {
		return super.isWritableKey(key) && !reservedAuthKeys.contains(key);
	}
	
	/**
	 * Gets the master key stored for this user.
	 * @return the restored master key, or null if none is stored
	 */
	public String getMasterKey(){
		if(has("masterKey")){
			String encryptedMasterKey = getString("masterKey");
			// The stored value is passed through LCCryptor and returned as that call gives it.
			return LCCryptor.INSTANCE.restoreMasterKeyFromLocalFile(encryptedMasterKey);
		}else{
			return null;
		}
	}

	@Override
	public void validateDelete()  {
		synchronized (lock) {
			super.validateDelete();
			// Runs after the superclass check. An unauthenticated user can be deleted only when it
			// has no unsaved changes.
			if (!isAuthenticated() && isDirty()) {
				throw new IllegalArgumentException(
						"Cannot delete a LCUser that is not authenticated.");
			}
		}
	}
}
