package as.leap;

import as.leap.external.social.common.AuthType;
import as.leap.exception.LCExceptionHandler;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous users: users whose only auth data is a random anonymous id.
 */
public final class LCAnonymousUtils {

    private LCAnonymousUtils() {
    }

    /**
     * Whether the user is still linked to its anonymous auth data.
     */
    public static boolean isLinked(LCUser user) {
        // Only the presence of the anonymous auth key is checked. Its id is not compared.
        return user.getAuthDataKeys().contains(AuthType.ANONYMOUS.get());
    }

    /**
     * Makes a new anonymous user of the given class the current user. It lives in memory until
     * its first save creates it on the server.
     */
    static <T extends LCUser> void createAnonymousUser(Class<T> clz) {
        JSONObject authData = new JSONObject();
        try {
            // A new random UUID on every call, so each call makes a distinct anonymous user.
            authData.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            // Turns the checked JSON error into an unchecked one.
            throw LCExceptionHandler.encodeJsonError("id", e);
        }
        LCUser.createWithAuthData(clz, AuthType.ANONYMOUS, authData);
    }
}
