/*
 * Holds an Instagram app's client credentials, the user's access token and profile fields, and
 * fetches the user's profile as JSON. A provider fills the fields and hands over a Volley queue
 * through setRequestQueue. requestMe then builds a GET on the users endpoint from the platform id
 * and token, parses the body into a JSONObject and passes it, or the Volley error, to the
 * callback. requestMe does not write back into the stored profile fields.
 */
package as.leap.external.social.instagram;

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

public class InstagramPlatform extends Platform{

    public static final String AUTH_INFO_CLIENT_ID="clientId";
    public static final String AUTH_INFO_CLIENT_SECRET="clientSecret";

    private String clientId;
    private String clientSecret;
    private String accessToken;
    private String userName;
    private String fullName;
    private String profilePicture;
    private String bio;
    private String website;

    /**
     * Set from outside and never created here; requestMe adds to it, so setRequestQueue must have
     * run before any request is made.
     */
    private RequestQueue requestQueue;

    public InstagramPlatform(Context context){
        super(context);
    }

    public InstagramPlatform() {
        super();
    }

    public void setRequestQueue(RequestQueue requestQueue){
        this.requestQueue = requestQueue;
    }

    /**
     * Builds a new map on each call, with the client id and secret under the two AUTH_INFO keys; a
     * value is null when its setter was never called.
     */
    @Override
    public Map<String, String> getAuthInfo() {
        Map<String,String> map=new HashMap<String, String>();
        map.put(AUTH_INFO_CLIENT_ID,getClientId());
        map.put(AUTH_INFO_CLIENT_SECRET,getClientSecret());
        return map;
    }

    /**
     * Only delegates to the superclass; declaring it in this package makes it callable from the
     * provider here, which calls it when its context changes.
     */
    @Override
    protected void updateContext(Context context) {
        super.updateContext(context);
    }

    /**
     * Returns the inherited otherInfo map itself, not a copy.
     */
    @Override
    public Map<String,Object> getOtherInfo(){
        return otherInfo;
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

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    /**
     * Authorized when either the token or the platform id is non-empty; only both being null or
     * empty gives false.
     */
    @Override
    public boolean isAuthorized(){
        if(TextUtils.isEmpty(getAccessToken()) && TextUtils.isEmpty(getPlatformId())){
            return false;
        }
        return true;
    }

    @Override
    public void requestMe(final SignRequestCallback callback) {
        // When not authorized, the callback gets an error and nothing is sent.
        if(!isAuthorized()){
            callback.done(null, new Exception("not authorized"));
            return;
        }
        // Both values are inserted as given: for id 123 and token abc the URL ends in
        // /users/123?access_token=abc.
        String url= String.format("https://api.instagram.com/v1/users/%s?access_token=%s",getPlatformId(),getAccessToken());
        // Volley errors reach the callback unchanged, with a null response.
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.done(null,volleyError);
            }
        };
        Request<JSONObject> request=new Request(Request.Method.GET,
                url,errorListener){

            // Volley calls this with the object that parseNetworkResponse put in a successful
            // Response.
            @Override
            protected void deliverResponse(Object response) {
                handleResponse((JSONObject)response);
            }

            protected void handleResponse(JSONObject response){
                callback.done(response,null);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
                try {
                    // The body is decoded with the default charset; a body that is not a JSON
                    // object becomes a ParseError, which Volley routes to the error listener. The
                    // null cache entry keeps the reply out of Volley's cache.
                    JSONObject jsonObject = new JSONObject(new String(networkResponse.data));
                    return Response.success(jsonObject,null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        // The info tag lets the queue cancel pending profile requests together.
        request.setTag("info");
        requestQueue.add(request);
    }
}
