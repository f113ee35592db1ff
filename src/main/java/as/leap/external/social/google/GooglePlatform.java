/*
 * Holds the Google OAuth client id and secret, plus a signed-in user's access token, id token and
 * expiry. It looks the user up by sending the id token to Google's tokeninfo endpoint through a
 * Volley queue. In the provider flow, GoogleProvider creates this object and passes in its shared
 * request queue. After the code exchange it stores the tokens and expiry here. requestMe sends
 * nothing unless both tokens are non-empty. The parsed JSON, or the server's error text, is then
 * passed to the SignRequestCallback.
 */
package as.leap.external.social.google;

import android.content.Context;
import android.text.TextUtils;

import as.leap.external.social.common.Platform;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlatform extends Platform {

    private String clientId;
    private String clientSecret;
    private String idToken;
    private String accessToken;

    /**
     * Filled from the token reply's expires_in as text; isAuthorized does not look at it.
     */
    private String expires;

    /**
     * When GoogleProvider owns this platform, this is the provider's own queue, passed in from its
     * setContext.
     */
    private RequestQueue requestQueue;


    public GooglePlatform(Context context){
        super(context);
    }


    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public Map<String, String> getAuthInfo() {
        // A value is null until the provider's setContext copies in a non-empty credential; each
        // call returns a fresh map.
        Map<String, String> result = new HashMap<String, String>();
        result.put(AUTH_INFO_CLIENT_ID, getClientId());
        result.put(AUTH_INFO_CLIENT_SECRET, getClientSecret());
        return result;
    }

    @Override
    protected void updateContext(Context context){
        super.updateContext(context);
    }

    public static final String AUTH_INFO_CLIENT_ID     = "clientId";
    public static final String AUTH_INFO_CLIENT_SECRET = "clientSecret";

    @Override
    public Map<String, Object> getOtherInfo() {
        return otherInfo;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public boolean isAuthorized() {
        // Both tokens are required; restoring only an access token leaves this false, so requestMe
        // reports an error.
        if(TextUtils.isEmpty(getAccessToken()) || TextUtils.isEmpty(getIdToken())){
            return false;
        }
        return true;
    }

    @Override
    public void requestMe(final SignRequestCallback callback) {
        // The callback gets an error when either token is missing.
        if(!isAuthorized()){
            callback.done(null, new Exception("not authorized"));
            return;
        }
        // The lookup is keyed by the id token, not the access token, and hits the same tokeninfo
        // URL as GoogleProvider.requestIdToken. Here the whole JSON reply is handed back rather
        // than only user_id.
        String url = String.format("https://www.googleapis.com/oauth2/v1/tokeninfo?id_token=%s",getIdToken());
        Request request = new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With an HTTP error the reply body becomes the message; without one, such as a
                // timeout, the VolleyError is passed as it is.
                if(error.networkResponse != null){
                    String reason = new String(error.networkResponse.data);
                    callback.done(null, new Exception(reason));
                    return;
                }
                callback.done(null, error);
            }
        }) {
            // Not a Volley override: deliverResponse calls it to pass the parsed JSON on with a
            // null error.
            protected void handleResponse(JSONObject json) {
                callback.done(json, null);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Invalid JSON turns into a ParseError, which Volley delivers to the error
                // listener above instead of to deliverResponse.
                try {
                    String jsonString = new String(response.data);
                    JSONObject result = new JSONObject(jsonString);
                    // The null cache entry keeps Volley from caching the reply.
                    return Response.success(result , null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
            @Override
            protected void deliverResponse(Object json) {
                // Safe to cast because parseNetworkResponse only succeeds with a JSONObject.
                handleResponse((JSONObject)json);
            }
        };
        // It shares the "info" tag with the Facebook platform, so cancelAll("info") on a queue
        // used by both cancels both lookups.
        request.setTag("info");
        requestQueue.add(request);
    }

}
