/*
 * Drives the client's user, passport, installation and role entry points against the backend
 * fixture of the base class, then checks both what the callbacks deliver and what the backend's
 * tables, sessions and records hold. Most asynchronous calls hand a callback that fills a Done
 * holder, and await blocks until it is filled before any assertion runs. The stored rows returned
 * by backend.table are the live ones, so tests also edit them directly to stand for server-side
 * changes that a later fetch must pick up. Before each test the cached current user, passport and
 * installation are dropped from memory. After each test the static automaticUser flag is reset, so
 * state set by one test does not carry into the next.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import as.leap.exception.LCException;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;
import as.leap.external.social.twitter.TwitterProvider;
import as.leap.utils.FileHandles;
import as.leap.utils.PreferencesUtils;
import unnamed.InstallationCommand;
import unnamed.RoleCommand;
import unnamed.UserCommand;
import unnamed.UserSessionParams;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import oauth.signpost.OAuthConsumer;

/** Users, sessions, sign-in with auth data, passports and installations through the app's entries. */
public class UsersTest extends BackendTest {

    /** A user class of the app's own. */
    public static class Player extends LCUser {
    }

    /** A passport class of the app's own. */
    public static class Member extends LCPassport {
    }

    /**
     * Only the in-memory caches are cleared here, so a current user or passport written to disk
     * can still come back; currentUserComesBackFromDiskUntilLogOut depends on that difference.
     */
    @Before
    public void forgetCurrentState() {
        TestUtils.clearCurrentUserFromMemory();
        TestUtils.clearCurrentPassportFromMemory();
        TestUtils.clearCurrentInstallationFromMemory();
    }

    /**
     * Two tests call enableAutomaticUser, which sets a static flag; tests such as
     * becomeTakesTheUserOfASessionToken expect getCurrentUser to be null after logOut, which they
     * only get with the flag off.
     */
    @After
    public void disableAutomaticUser() throws Exception {
        // The flag is private and static, so it is reached by reflection and set on a null
        // receiver.
        Field automaticUser = LCUser.class.getDeclaredField("automaticUser");
        automaticUser.setAccessible(true);
        automaticUser.set(null, false);
        // Drops any anonymous user that was created while the flag was still on.
        TestUtils.clearCurrentUserFromMemory();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void signUpSendsWrappedKeyAndInstallationAndKeepsTheUser() throws Exception {
        // A random suffix keeps the username from colliding with other sign-ups, which the backend
        // would reject as taken (code 202 in the error test below).
        String name = unique("alice");
        LCUser user = signUp(name, "secret");

        // The backend keys the _User table by object id, so this is the row the sign-up created.
        JSONObject stored = storedUser(user);
        assertEquals(name, stored.getString("username"));
        assertEquals("secret", stored.getString("password"));
        // The sign-up records the device's installation id as the first element of an
        // installationIds array.
        assertEquals(LCInstallation.getCurrentInstallationId(), stored.getJSONArray("installationIds").getString(0));
        assertNotNull(user.getMasterKey());
        // The row holds the master key only in wrapped form; unwrapping it with the sign-up
        // password must give back the key the client keeps.
        assertEquals(user.getMasterKey(), LCCryptor.INSTANCE.decryptMasterKey(stored.getString("masterKey"), "secret"));
        // backend.sessions maps each session token to the object id of its owner.
        assertEquals(user.getObjectId(), backend.sessions.get(user.getSessionToken()));
        assertTrue(user.isNew());
        assertSame(user, LCUser.getCurrentUser());
        // Besides memory, the current user is written to a file named currentUser in the data
        // directory.
        assertTrue(FileHandles.absolute(LeapCloud.getDataDir(), "currentUser").exist());
    }

    @Test
    public void logInUnwrapsTheMasterKeyWithThePassword() throws Exception {
        String name = unique("bob");
        LCUser signedUp = signUp(name, "pw");
        // The key is read before logOut so it can be compared with the one the login recovers.
        String masterKey = signedUp.getMasterKey();
        LCUser.logOut();

        Done<LCUser> done = logIn(name, "pw");
        assertNull(done.error);
        assertEquals(signedUp.getObjectId(), done.value.getObjectId());
        // The login gets the same key by unwrapping the stored masterKey with the password it was
        // given.
        assertEquals(masterKey, done.value.getMasterKey());
        assertEquals(signedUp.getObjectId(), backend.sessions.get(done.value.getSessionToken()));
        assertSame(done.value, LCUser.getCurrentUser());

        // The password travels in the body, not in the URL.
        UserCommand login = new UserCommand(Command.Operation.LOGIN, signedUp);
        // The command reads the password from signedUp, which still holds "pw" from the sign-up,
        // so the body check on the next line can find it.
        assertFalse(login.getRequestUrl().contains("pw"));
        assertEquals("pw", new JSONObject(login.getRequestBody()).getString("password"));
    }

    @Test
    public void logInWithAuthDataCreatesOnceThenFindsTheUser() throws Exception {
        // Facebook has to be initialized before logInInBackground.
        LCFacebookUtils.initialize("fbApp", "fbSecret");
        Done<LCUser> first = new Done<>();
        // The arguments are the Facebook id, the access token and an expiration in milliseconds,
        // which is stored unchanged as expiration_date.
        LCFacebookUtils.logInInBackground("fb-1", "token-1", 1700000000000L, logInCallback(first));
        assertNull(await(first).error);
        // With no user holding this auth data yet, the login creates one and marks it new.
        assertTrue(first.value.isNew());
        assertTrue(LCFacebookUtils.isLinked(first.value));
        JSONObject facebook = storedUser(first.value).getJSONObject("authData").getJSONObject("facebook");
        assertEquals("token-1", facebook.getString("access_token"));
        assertEquals(1700000000000L, facebook.getLong("expiration_date"));

        LCUser.logOut();
        Done<LCUser> again = new Done<>();
        // Same id, different token: the lookup still finds the first user, so matching does not
        // depend on the token.
        LCFacebookUtils.logInInBackground("fb-1", "token-2", 1700000000000L, logInCallback(again));
        assertNull(await(again).error);
        assertFalse(again.value.isNew());
        assertEquals(first.value.getObjectId(), again.value.getObjectId());

        // The provider, given a context, takes back the tokens under the keys it writes.
        LCTwitterUtils.initialize("twKey", "twSecret");
        // Without a context the provider has nowhere to write the tokens, and the getPlatform
        // checks below would have nothing to read.
        LCTwitterUtils.getProvider().setContext(RuntimeEnvironment.getApplication());
        Done<LCUser> twitter = new Done<>();
        LCTwitterUtils.logInBackground("tw_name", "tw-token", "tw-secret", logInCallback(twitter));
        assertNull(await(twitter).error);
        JSONObject stored = storedUser(twitter.value).getJSONObject("authData").getJSONObject("twitter");
        assertEquals("tw-token", stored.getString("auth_token"));
        assertEquals("tw_name", stored.getString("screen_name"));
        assertEquals("tw-token", LCTwitterUtils.getPlatform().getAccessToken());
        assertEquals("tw-secret", LCTwitterUtils.getPlatform().getAccessSecret());
        assertEquals("tw_name", LCTwitterUtils.getPlatform().getScreenName());
        // The consumer that signs the platform's requests holds the restored token too.
        Field consumer = TwitterProvider.class.getDeclaredField("consumer");
        // The consumer is a private field of TwitterProvider and is read by reflection.
        consumer.setAccessible(true);
        OAuthConsumer signer = (OAuthConsumer) consumer.get(LCTwitterUtils.getProvider());
        assertEquals("tw-token", signer.getToken());
        assertEquals("tw-secret", signer.getTokenSecret());
    }

    @Test
    public void twitterFailuresReachTheCallerOnTheMainThread() throws Exception {
        // The activity is only built, not started, and serves as the context for the Twitter login
        // flow.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Without a consumer key the request token fails before anything is sent.
        LCTwitterUtils.initialize(null, null);
        // Slot 0 records the thread of the login callback and slot 1 that of the exchange
        // callback; an array lets the anonymous classes write results that the test reads
        // afterwards.
        boolean[] onMain = new boolean[2];
        Done<LCUser> login = new Done<>();
        LCTwitterUtils.logInInBackground(activity, new LogInCallback<LCUser>() {
            @Override
            public void done(LCUser user, LCException e) {
                // Compares the running looper with the main looper, so the assertion below fails
                // if the error arrives on a worker thread.
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                login.set(user, e);
            }
        });
        // await returns only after the callback has run, so onMain[0] is already set when it is
        // checked.
        assertNotNull(await(login).error);
        assertTrue(onMain[0]);

        // Without a request token the access token exchange fails before anything is sent.
        Done<Void> exchange = new Done<>();
        // A new provider has keys but has never fetched a request token, which is the state this
        // call needs.
        new TwitterProvider(activity, "twKey", "twSecret").requestAccessToken(Collections.singletonMap("oauth_verifier", "v"),
                new AuthenticationProvider.AuthenticationCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onMain[1] = Looper.myLooper() == Looper.getMainLooper();
                        // The error is not kept; filling the holder only releases await, and the
                        // thread check is what is asserted.
                        exchange.set(null, null);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        await(exchange);
        assertTrue(onMain[1]);
    }

    @Test
    public void linkAndUnlinkAuthData() throws Exception {
        LCUser user = signUp(unique("carol"), "pw");
        LCFacebookUtils.initialize("fbApp", "fbSecret");
        LCTwitterUtils.initialize("twKey", "twSecret");

        // Google is linked through the generic entry point, with the auth payload passed as a
        // JSONObject.
        assertNull(save(done -> LCUserManager.linkWithAuthData(user, AuthType.GOOGLE,
                new JSONObject().put("id", "g-1").put("access_token", "g-token"), done)).error);
        // The last argument is the Facebook expiration, here just 1.
        assertNull(save(done -> LCFacebookUtils.linkInBackground(user, "fb-c", "fb-token", 1L, done)).error);
        assertNull(save(done -> LCTwitterUtils.linkInBackground(user, "carol_tw", "tw-token", "tw-secret", done)).error);
        // The three providers sit side by side under authData, each under its own key.
        JSONObject authData = storedUser(user).getJSONObject("authData");
        assertEquals("g-1", authData.getJSONObject("google").getString("id"));
        assertEquals("fb-c", authData.getJSONObject("facebook").getString("id"));
        assertEquals("carol_tw", authData.getJSONObject("twitter").getString("screen_name"));
        assertTrue(LCFacebookUtils.isLinked(user));
        assertTrue(LCTwitterUtils.isLinked(user));

        // Unlinking one provider removes only its key, so Google is still present after Facebook
        // and Twitter are gone.
        assertNull(save(done -> LCFacebookUtils.unlinkInBackground(user, done)).error);
        assertNull(save(done -> LCTwitterUtils.unlinkInBackground(user, done)).error);
        authData = storedUser(user).getJSONObject("authData");
        assertFalse(authData.has("facebook"));
        assertFalse(authData.has("twitter"));
        assertTrue(authData.has("google"));
        assertFalse(LCFacebookUtils.isLinked(user));
        assertFalse(LCTwitterUtils.isLinked(user));
    }

    @Test
    public void saveFetchAndDeleteAUser() throws Exception {
        LCUser user = signUp(unique("dave"), "pw");
        // put changes only the local object; the row changes once saveInBackground succeeds.
        user.put("nickname", "D");
        assertNull(save(done -> LCUserManager.saveInBackground(user, done)).error);
        JSONObject stored = storedUser(user);
        assertEquals("D", stored.getString("nickname"));

        // Editing the live row stands for a change made on the server after the save.
        stored.put("nickname", "changed on the server");
        Done<LCObject> fetched = new Done<>();
        LCUserManager.fetchInBackground(user, new GetCallback<LCObject>() {
            @Override
            public void done(LCObject object, LCException e) {
                fetched.set(object, e);
            }
        });
        assertNull(await(fetched).error);
        // fetchInBackground updates the very object it was given, so the test reads user and not
        // fetched.value.
        assertEquals("changed on the server", user.getString("nickname"));

        Done<Void> deleted = new Done<>();
        LCUserManager.deleteInBackground(user, new DeleteCallback() {
            @Override
            public void done(LCException e) {
                deleted.set(null, e);
            }
        });
        assertNull(await(deleted).error);
        // Deletion removes the row from the _User table, not just a field of it.
        assertFalse(backend.table("_User").containsKey(user.getObjectId()));

        // With automatic users on, getCurrentUser after logOut returns a new anonymous user
        // instead of null.
        LCUser.enableAutomaticUser();
        LCUser.logOut();
        LCUser anonymous = LCUser.getCurrentUser();
        assertTrue(LCAnonymousUtils.isLinked(anonymous));
        // The anonymous user exists only on the device until its first save.
        assertNull(anonymous.getObjectId());
        anonymous.put("score", 7);
        // That first save creates the row, keeps the anonymous auth data and opens a session for
        // it.
        assertNull(save(done -> LCUserManager.saveInBackground(anonymous, done)).error);
        assertNotNull(anonymous.getObjectId());
        JSONObject created = storedUser(anonymous);
        assertEquals(7, created.getInt("score"));
        assertTrue(created.getJSONObject("authData").has("anonymous"));
        assertEquals(anonymous.getObjectId(), backend.sessions.get(anonymous.getSessionToken()));
    }

    @Test
    public void becomeTakesTheUserOfASessionToken() throws Exception {
        LCUser user = signUp(unique("erin"), "pw");
        // The token is kept because logOut clears the current user and, with it, access to the
        // token.
        String token = user.getSessionToken();
        LCUser.logOut();
        assertNull(LCUser.getCurrentUser());

        Done<LCUser> done = new Done<>();
        // become looks up the user that owns the token and makes it the current user with that
        // same token.
        LCUserManager.becomeInBackground(token, logInCallback(done));
        assertNull(await(done).error);
        assertEquals(user.getObjectId(), done.value.getObjectId());
        assertEquals(token, LCUser.getCurrentSessionToken());
    }

    @Test
    public void passwordAndEmailRequestsAndPasswordChange() throws Exception {
        String name = unique("frank");
        LCUser user = signUp(name, "old");
        String masterKey = user.getMasterKey();

        assertNull(call(done -> LCUserManager.requestPasswordResetInBackground(name + "@example.com",
                new RequestPasswordResetCallback() {
                    @Override
                    public void done(LCException e) {
                        done.set(null, e);
                    }
                })).error);
        assertNull(call(done -> LCUserManager.requestEmailVerifyInBackground(name + "@example.com",
                new RequestEmailVerifyCallback() {
                    @Override
                    public void done(LCException e) {
                        done.set(null, e);
                    }
                })).error);
        // last returns the newest backend record of that kind, which names the user the email
        // resolved to.
        assertEquals(user.getObjectId(), last("passwordReset").getString("userId"));
        assertEquals(user.getObjectId(), last("emailVerify").getString("userId"));

        // checkPassword reports no error for a match and an error for a mismatch; checkUsername
        // reports no error when the name exists and an error when it does not.
        assertNull(checkPassword(name, "old").error);
        assertNotNull(checkPassword(name, "wrong").error);
        assertNull(checkUsername(name).error);
        assertNotNull(checkUsername(unique("nobody")).error);

        // The change needs the username and the old password as well as the new one.
        assertNull(call(done -> LCUserManager.changePasswordInBackground(name, "old", "new",
                new ChangePasswordCallback() {
                    @Override
                    public void done(LCException e) {
                        done.set(null, e);
                    }
                })).error);
        JSONObject stored = storedUser(user);
        assertEquals("new", stored.getString("password"));
        // The same master key is wrapped again under the new password, so unwrapping with "new"
        // yields the key from sign-up.
        assertEquals(masterKey, LCCryptor.INSTANCE.decryptMasterKey(stored.getString("masterKey"), "new"));
    }

    @Test
    public void currentUserComesBackFromDiskUntilLogOut() throws Exception {
        LCUser user = signUp(unique("gina"), "pw");
        // Only the memory copy goes; the currentUser file written by the sign-up stays, and the
        // next read comes from it.
        TestUtils.clearCurrentUserFromMemory();

        LCUser read = LCUser.getCurrentUser();
        assertEquals(user.getObjectId(), read.getObjectId());
        assertEquals(user.getSessionToken(), read.getSessionToken());
        assertEquals(user.getUserName(), read.getUserName());
        assertTrue(read.isAuthenticated());

        // logOut clears memory and deletes the file, so clearing memory again still leaves nothing
        // to read.
        LCUser.logOut();
        assertNull(LCUser.getCurrentUser());
        TestUtils.clearCurrentUserFromMemory();
        assertNull(LCUser.getCurrentUser());
        assertFalse(FileHandles.absolute(LeapCloud.getDataDir(), "currentUser").exist());
    }

    @Test
    public void passportAccountCoinsAndAppUser() throws Exception {
        String name = unique("hank");
        // signUpPassport always uses the password "pw", which the login below relies on.
        LCPassport passport = signUpPassport(name);
        JSONObject stored = backend.table("_Passport").get(passport.getObjectId());
        // Passport rows store the installation id as a single installId string, while user rows
        // use an installationIds array.
        assertEquals(LCInstallation.getCurrentInstallationId(), stored.getString("installId"));

        Done<LCPassport> login = call((Done<LCPassport> done) -> LCPassportManager.logInInBackground(name, "pw",
                new LogInCallback<LCPassport>() {
                    @Override
                    public void done(LCPassport user, LCException e) {
                        done.set(user, e);
                    }
                }));
        assertNull(login.error);
        LCPassport current = login.value;
        assertSame(current, LCPassport.getCurrentPassport());
        // After memory is cleared the same passport still comes back, so the current passport is
        // kept outside memory as well.
        TestUtils.clearCurrentPassportFromMemory();
        assertEquals(current.getObjectId(), LCPassport.getCurrentPassport().getObjectId());

        current.put("nickname", "H");
        assertNull(save(done -> LCPassportManager.saveInBackground(current, done)).error);
        // stored is the live row, so the save is visible without reading the table again.
        assertEquals("H", stored.getString("nickname"));
        // A server-side change that getInfoInBackground must copy into current.
        stored.put("level", 3);
        assertNull(call((Done<LCPassport> done) -> LCPassportManager.getInfoInBackground(current, got(done))).error);
        // Read through Number because only the value is checked, not whether it arrives as Integer
        // or Long.
        assertEquals(3, ((Number) current.get("level")).intValue());

        // Each call reports the balance: earning 10 gives 10, consuming 4 leaves 10 − 4 = 6, and
        // consuming 7 from 6 fails, so the row still holds 6.
        assertEquals(10, coins(done -> LCPassportManager.earnCoinInBackground(current, 10, earnCallback(done))).value.intValue());
        assertEquals(6, coins(done -> LCPassportManager.consumeCoinInBackground(current, 4, consumeCallback(done))).value.intValue());
        assertNotNull(coins(done -> LCPassportManager.consumeCoinInBackground(current, 7, consumeCallback(done))).error);
        assertEquals(6, stored.getInt("coin"));

        LCUser user = signUp(unique("hank_app"), "pw");
        // Links by the passport's username and password; the app user's row then stores the
        // passport's object id.
        assertNull(save(done -> LCPassportManager.linkInBackground(name, "pw", user, done)).error);
        assertEquals(current.getObjectId(), storedUser(user).getString("passport"));
        // Returns the app user linked to the passport, carrying the passport's coin balance of 6.
        Done<LCUser> appUser = call((Done<LCUser> done) -> LCPassportManager.getInfoWithAppInBackground(current, got(done)));
        assertNull(appUser.error);
        assertEquals(user.getObjectId(), appUser.value.getObjectId());
        assertEquals(6, appUser.value.getCoin());
        assertNull(save(done -> LCPassportManager.unlinkInBackground(user, done)).error);
        assertFalse(storedUser(user).has("passport"));

        // The token is read first because the logout ends the session that it names.
        String token = current.getSessionToken();
        assertNull(call(done -> LCPassportManager.logOutInBackground(current, new LogOutCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        })).error);
        assertNull(LCPassport.getCurrentPassport());
        assertFalse(backend.sessions.containsKey(token));
    }

    @Test
    public void installationIdIsKeptAndInstallationsAreSavedAndFound() throws Exception {
        // External storage is marked mounted so that the SD card copy of the installation id is in
        // play.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestUtils.clearInstallationFromSDCard();
        TestUtils.clearInstallationFromDataAndMemory();
        // The first read creates the id and writes it to preferences under installationId.
        String id = LCInstallation.getCurrentInstallationId();
        assertEquals(id, PreferencesUtils.getString(RuntimeEnvironment.getApplication(),
                LeapCloud.getPreferencesName(), "installationId", null));
        // With the data copy and memory cleared, the id must come back from a copy that is left.
        TestUtils.clearInstallationFromDataAndMemory();
        assertEquals(id, LCInstallation.getCurrentInstallationId());
        // Removing the SD card copy and the currentInstallation file as well must still yield the
        // same id.
        TestUtils.clearInstallationFromSDCard();
        FileHandles.absolute(LeapCloud.getDataDir(), "currentInstallation").delete();
        TestUtils.clearCurrentInstallationFromMemory();
        assertEquals(id, LCInstallation.getCurrentInstallationId());

        // A new installation has no object id, so the save creates a row.
        LCInstallation installation = new LCInstallation();
        installation.put("installationId", id);
        installation.put("deviceType", "android");
        assertNull(save(done -> LCInstallationManager.saveInBackground(installation, done)).error);
        JSONObject stored = backend.table("_Installation").get(installation.getObjectId());
        assertEquals(id, stored.getString("installationId"));

        // A server-side change that the fetch must copy into installation.
        stored.put("badge", 2);
        assertNull(call((Done<LCInstallation> done) -> LCInstallationManager.fetchInBackground(installation, got(done))).error);
        assertEquals(2, ((Number) installation.get("badge")).intValue());

        // The probe carries only the installation id, which is all the lookup needs to find the
        // saved row.
        LCInstallation probe = new LCInstallation();
        probe.put("installationId", id);
        Done<LCInstallation> found = call((Done<LCInstallation> done) -> TestUtils.findByInstallationId(probe, got(done)));
        assertNull(found.error);
        assertEquals(installation.getObjectId(), found.value.getObjectId());
        assertTrue(TestUtils.isInstallationIdMatchesDisk(found.value));

        // Deletion goes straight through an InstallationCommand with the DELETE operation.
        Done<Void> deleted = call(done -> new InstallationCommand<>(Command.Operation.DELETE, installation)
                .submitAsync(new DeleteCallback() {
                    @Override
                    public void done(LCException e) {
                        done.set(null, e);
                    }
                }));
        assertNull(deleted.error);
        assertFalse(backend.table("_Installation").containsKey(installation.getObjectId()));
    }

    // ---------------------------------------------------------------- rules and errors

    @Test
    public void wrongPasswordTakenUsernameAndUnknownSessionAnswerErrors() throws Exception {
        String name = unique("ivy");
        signUp(name, "pw");
        LCUser.logOut();

        Done<LCUser> wrong = new Done<>();
        // This overload names the user class; the expected answer is code 210, and no current user
        // is set.
        LCUserManager.logInInBackground(name, "nope", LCUser.class, logInCallback(wrong));
        assertEquals(210, await(wrong).error.getCode());
        assertNull(LCUser.getCurrentUser());

        LCUser twin = new LCUser();
        twin.setUserName(name);
        twin.setPassword("pw2");
        Done<Void> taken = new Done<>();
        LCUserManager.signUpInBackground(twin, new SignUpCallback() {
            @Override
            public void done(LCException e) {
                taken.set(null, e);
            }
        });
        // A second sign-up with the same name is answered with code 202 and leaves the object
        // without an id.
        assertEquals(202, await(taken).error.getCode());
        assertNull(twin.getObjectId());

        Done<LCUser> become = new Done<>();
        // A token the backend has never issued is answered with code 209.
        LCUserManager.becomeInBackground("r:unknown", logInCallback(become));
        assertEquals(209, await(become).error.getCode());

        LCUser current = logIn(name, "pw").value;
        // Removing the session on the backend makes the client's token stale while the client
        // still holds it.
        backend.sessions.remove(current.getSessionToken());
        Done<Void> change = new Done<>();
        LCUserManager.changePasswordInBackground(name, "pw", "pw3", new ChangePasswordCallback() {
            @Override
            public void done(LCException e) {
                change.set(null, e);
            }
        });
        // The change is refused with code 206, and the stored password stays "pw".
        assertEquals(206, await(change).error.getCode());
        assertEquals("pw", storedUser(current).getString("password"));
    }

    @Test
    public void emailVerifiedIsReadFromTheServer() throws Exception {
        String name = unique("jack");
        LCUser user = signUp(name, "pw");
        // isEmailVerified returns a Boolean, null while the server has said nothing about it.
        assertNull(user.isEmailVerified());
        // Setting the flag in the row stands for a verification done on the server, which the next
        // login reads.
        storedUser(user).put("emailVerified", true);
        LCUser.logOut();

        assertEquals(Boolean.TRUE, logIn(name, "pw").value.isEmailVerified());
    }

    @Test
    public void googleProviderTakesBackTheIdItWrites() throws Exception {
        LCGoogleUtils.initialize("gClient", "gSecret");
        // As with Twitter, the provider needs a context before it can keep auth data.
        LCGoogleUtils.getProvider().setContext(RuntimeEnvironment.getApplication());
        Done<LCUser> google = new Done<>();
        LCUserManager.logInWithAuthData(AuthType.GOOGLE,
                new JSONObject().put("id", "g-kim").put("access_token", "g-token"), logInCallback(google));
        assertNull(await(google).error);
        // After the login, the provider gives back the id and token under the same keys the login
        // wrote.
        assertEquals("g-kim", LCGoogleUtils.getProvider().getAuthData().getString("id"));
        assertEquals("g-token", LCGoogleUtils.getProvider().getAuthData().getString("access_token"));
    }

    @Test
    public void passportLogInUnwrapsTheMasterKeyWithThePassword() throws Exception {
        String name = unique("leo");
        LCPassport passport = signUpPassport(name);
        // Makes a fresh master key for "pw" and puts its wrapped form in the row, so the login
        // must unwrap this key.
        LCCryptor.INSTANCE.initMasterKey("pw");
        String masterKey = LCCryptor.INSTANCE.getMasterKey();
        backend.table("_Passport").get(passport.getObjectId())
                .put("masterKey", LCCryptor.INSTANCE.getSecretBase64MasterKey());

        Done<LCPassport> login = call((Done<LCPassport> done) -> LCPassportManager.logInInBackground(name, "pw",
                new LogInCallback<LCPassport>() {
                    @Override
                    public void done(LCPassport user, LCException e) {
                        done.set(user, e);
                    }
                }));
        assertNull(login.error);
        // The login leaves masterKey in its local-file form, from which
        // restoreMasterKeyFromLocalFile recovers the key.
        assertEquals(masterKey, LCCryptor.INSTANCE.restoreMasterKeyFromLocalFile(login.value.getString("masterKey")));
        // Asking with the Member class returns the current passport as that subclass.
        Member member = LCPassport.getCurrentPassport(Member.class);
        assertEquals(login.value.getObjectId(), member.getObjectId());
    }

    @Test
    public void automaticUserIsOfTheAskedClass() {
        // Both logOut and the memory clear are needed so that no user is left before automatic
        // users are turned on.
        LCUser.logOut();
        TestUtils.clearCurrentUserFromMemory();
        assertNull(LCUser.getCurrentUser());
        LCUser.enableAutomaticUser();
        assertTrue(LCUser.getCurrentUser(Player.class) instanceof Player);
    }

    @Test
    public void roleSaveCreatesOrUpdatesAndDeleteAddressesTheRole() {
        LCRole role = new LCRole();
        // Without an object id, a save is a POST that creates the role.
        assertEquals(Request.Method.POST, new RoleCommand<>(Command.Operation.SAVE, role).getRequestMethod());
        role.setObjectId("r1");
        // With an object id, a save becomes a PUT, and both it and the DELETE end their URL in the
        // role's id.
        RoleCommand<LCRole> update = new RoleCommand<>(Command.Operation.SAVE, role);
        RoleCommand<LCRole> delete = new RoleCommand<>(Command.Operation.DELETE, role);
        assertEquals(Request.Method.PUT, update.getRequestMethod());
        assertEquals(Request.Method.DELETE, delete.getRequestMethod());
        assertTrue(update.getRequestUrl().endsWith("/roles/r1") && delete.getRequestUrl().endsWith("/roles/r1"));
    }

    @Test
    public void sessionParamsTakeEachCallsInstallationId() throws Exception {
        // buildParams is private, so it is reached by reflection using its full eight-parameter
        // signature.
        Method build = UserSessionParams.class.getDeclaredMethod("buildParams", String.class, Context.class,
                long.class, long.class, Boolean.class, Boolean.class, String.class, String.class);
        build.setAccessible(true);
        UserSessionParams params = new UserSessionParams();
        Context context = RuntimeEnvironment.getApplication();
        // The first call fills params with "first".
        build.invoke(params, "app", context, 1L, 1L, false, false, "s", "first");
        // The second call must put its own "second" under appUserId rather than reuse the value
        // from the first call.
        assertEquals("second", ((Map<?, ?>) build.invoke(params, "app", context, 2L, 2L, false, false, "s", "second")).get("appUserId"));
    }

    // ---------------------------------------------------------------- helpers

    interface Call<T> {
        /**
         * The body starts an asynchronous call and hands it the holder to fill.
         */
        void run(Done<T> done) throws Exception;
    }

    /**
     * Same as Call, for entry points that report through a SaveCallback.
     */
    interface SaveCall {
        void run(SaveCallback done) throws Exception;
    }

    /**
     * Runs the call, then blocks in await until the holder is filled.
     */
    private static <T> Done<T> call(Call<T> call) throws Exception {
        Done<T> done = new Done<>();
        call.run(done);
        return await(done);
    }

    /**
     * Turns the SaveCallback result into a Done holding only the error.
     */
    private static Done<Void> save(SaveCall call) throws Exception {
        Done<Void> done = new Done<>();
        call.run(new SaveCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done);
    }

    /**
     * A named wrapper of call for coin calls, so the lambdas are typed as Call<Integer>.
     */
    private static Done<Integer> coins(Call<Integer> call) throws Exception {
        return call(call);
    }

    /**
     * Adds the first 8 characters of a random UUID, for example "alice_3f2a9c1b".
     */
    private static String unique(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Fails the test at once if the sign-up reports an error; the email is derived from the name.
     */
    private static LCUser signUp(String name, String password) {
        LCUser user = new LCUser();
        user.setUserName(name);
        user.setPassword(password);
        user.setEmail(name + "@example.com");
        Done<Void> done = new Done<>();
        LCUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        assertNull(await(done).error);
        return user;
    }

    /**
     * Uses the overload without a class argument and returns the filled holder, so callers check
     * the error themselves.
     */
    private static Done<LCUser> logIn(String name, String password) {
        Done<LCUser> done = new Done<>();
        LCUserManager.logInInBackground(name, password, logInCallback(done));
        return await(done);
    }

    private static Done<Void> checkPassword(String name, String password) {
        Done<Void> done = new Done<>();
        LCUserManager.checkPasswordInBackground(name, password, new CheckPasswordCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done);
    }

    private static Done<Void> checkUsername(String name) {
        Done<Void> done = new Done<>();
        LCUserManager.checkUsernameExistInBackground(name, new ValidateUsernameCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done);
    }

    /**
     * Signs up a passport with the fixed password "pw" and an email derived from the name, and
     * asserts success.
     */
    private static LCPassport signUpPassport(String name) throws Exception {
        LCPassport passport = new LCPassport();
        passport.setUserName(name);
        passport.setPassword("pw");
        passport.setEmail(name + "@example.com");
        assertNull(call(done -> LCPassportManager.signUpInBackground(passport, new SignUpCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        })).error);
        return passport;
    }

    /**
     * Copies user and error into the holder, which releases await.
     */
    private static LogInCallback<LCUser> logInCallback(Done<LCUser> done) {
        return new LogInCallback<LCUser>() {
            @Override
            public void done(LCUser user, LCException e) {
                done.set(user, e);
            }
        };
    }

    /**
     * Copies the balance reported after earning, together with any error.
     */
    private static EarnCoinCallback earnCallback(Done<Integer> done) {
        return new EarnCoinCallback() {
            @Override
            public void done(Integer coin, LCException e) {
                done.set(coin, e);
            }
        };
    }

    /**
     * Copies the balance reported after consuming, together with any error.
     */
    private static ConsumeCoinCallback consumeCallback(Done<Integer> done) {
        return new ConsumeCoinCallback() {
            @Override
            public void done(Integer coin, LCException e) {
                done.set(coin, e);
            }
        };
    }

    /**
     * Looks the user up by object id in the _User table and returns the live row.
     */
    private static JSONObject storedUser(LCUser user) {
        return backend.table("_User").get(user.getObjectId());
    }

    /**
     * Takes the element at size − 1, so the kind must have at least one record.
     */
    private static JSONObject last(String kind) {
        return backend.records(kind).get(backend.records(kind).size() - 1);
    }
}
