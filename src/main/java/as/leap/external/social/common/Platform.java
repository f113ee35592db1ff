package as.leap.external.social.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account a provider signed in: its id on the provider, the tokens the subclass keeps and any
 * other auth data.
 */
public abstract class Platform {

    protected Context context;
    /**
     * Filled by addInfo; a repeated key keeps the latest value.
     */
    protected Map<String, Object> otherInfo = new HashMap<String, Object>();
    /**
     * The account id on the provider; null until it is set.
     */
    private String platformId;

    public Platform() {
    }

    public Platform(Context context) {
        this.context = context;
    }

    /**
     * Lets a provider keep the platform, and its tokens, across a new Context.
     */
    protected void updateContext(Context context) {
        this.context = context;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    /**
     * Keeps auth data the platform has no field for.
     */
    public void addInfo(String key, Object value) {
        otherInfo.put(key, value);
    }

    public abstract Map<String, String> getAuthInfo();

    public abstract Map<String, Object> getOtherInfo();

    public abstract boolean isAuthorized();

    /**
     * Asks the provider for the signed-in account.
     */
    public abstract void requestMe(SignRequestCallback callback);

    public interface SignRequestCallback {

        /**
         * Callers read response only when e is null.
         */
        void done(JSONObject response, Exception e);
    }
}
