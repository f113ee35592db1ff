/*
 * Holds the Facebook app id, app secret and a user's access token, and fetches that user's profile
 * from the Graph API me endpoint. requestMe checks that a token is present, builds a Volley GET
 * request and adds it to the queue given through setRequestQueue. The parsed JSON body, or the
 * server's error text, goes to the SignRequestCallback. Both setRequestQueue and setAccessToken
 * must have been called before requestMe sends anything. getAuthInfo exposes the app id and secret
 * under the two AUTH_INFO keys.
 */
package as.leap.external.social.facebook;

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

public class FacebookPlatform extends Platform {
    private String        applicationId;
    private String        clientSecret;
    private String        accessToken;
    private String        name;

    /**
     * Kept as the string passed to setExpires; nothing here parses it, and isAuthorized ignores
     * it.
     */
    private String        expires;

    /**
     * Set only from outside; requestMe adds to it without a null check, so setRequestQueue must
     * come first.
     */
    private RequestQueue  requestQueue;


    public FacebookPlatform(Context context){
        super(context);
    }


    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public Map<String, String> getAuthInfo() {
        // A new map is built on each call, so editing it leaves the fields untouched; a value is
        // null if its setter was never called.
        Map<String, String> result = new HashMap<String, String>();
        result.put(AUTH_INFO_APPLICATION_ID, getApplicationId());
        result.put(AUTH_INFO_CLIENT_SECRET, getClientSecret());
        return result;
    }

    @Override
    protected void updateContext(Context context){
        super.updateContext(context);
    }

    public static final String AUTH_INFO_APPLICATION_ID = "applicationId";
    public static final String AUTH_INFO_CLIENT_SECRET  = "clientSecret";

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    @Override
    public Map<String, Object> getOtherInfo() {
        return otherInfo;
    }

    @Override
    public boolean isAuthorized() {
        // TextUtils.isEmpty treats both null and "" as missing, so a token cleared to null counts
        // as signed out whatever the expiry says.
        if(TextUtils.isEmpty(getAccessToken())){
            return false;
        }
        return true;
    }

    @Override
    public void requestMe(final SignRequestCallback callback) {
        // When unauthorized the callback gets an error and nothing is sent.
        if(!isAuthorized()){
            callback.done(null, new Exception("not authorized"));
            return;
        }
        // The access token goes in the access_token query parameter of a plain GET, with no other
        // headers or body.
        String url = String.format("https://graph.facebook.com/me?access_token=%s", getAccessToken());
        Request request = new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An HTTP error reply carries a body, whose bytes become the exception message so
                // the caller sees the server's own error text; a timeout or lost connection has no
                // response, and the VolleyError itself is passed on.
                if(error.networkResponse != null){
                    String reason = new String(error.networkResponse.data);
                    callback.done(null, new Exception(reason));
                    return;
                }
                callback.done(null, error);
            }
        }) {
            // Not a Volley override: only deliverResponse calls it, to pass the parsed object on
            // with a null error.
            protected void handleResponse(JSONObject json) {
                callback.done(json, null);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // A body that is not valid JSON becomes a ParseError, which Volley routes to the
                // error listener above; the listener then passes it on unchanged, since it carries
                // no networkResponse.
                try {
                    String jsonString = new String(response.data);
                    JSONObject result = new JSONObject(jsonString);
                    // A null cache entry means Volley stores nothing for this reply.
                    return Response.success(result , null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(Object json) {
                // The cast holds because parseNetworkResponse yields a success only with a
                // JSONObject.
                handleResponse((JSONObject)json);
            }
        };
        // The tag lets cancelAll("info") on the queue drop this lookup.
        request.setTag("info");
        requestQueue.add(request);
    }

}
