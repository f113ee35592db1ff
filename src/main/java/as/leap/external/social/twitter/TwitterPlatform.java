/*
 * Holds a Twitter app's consumer key and secret, the user's access token and secret and the screen
 * name, and fetches the signed-in account as JSON. requestMe sends a GET to verify_credentials
 * through the queue given by setRequestQueue. It adds no credentials itself, so the account is
 * identified by whatever signing that queue does. The parsed JSON object, or an error, goes to the
 * callback.
 */
package as.leap.external.social.twitter;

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

public class TwitterPlatform extends Platform{

    public static final String AUTH_INFO_CONSUMER_KEY="consumerKey";
    public static final String AUTH_INFO_CONSUMER_SECRET="consumerSecret";

    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessSecret;
    private String screenName;

    /**
     * Set from outside; requestMe adds to it, so setRequestQueue must have run first.
     */
    private RequestQueue requestQueue;

    public TwitterPlatform(Context context){
        super(context);
    }

    public void setRequestQueue(RequestQueue requestQueue){
        this.requestQueue = requestQueue;
    }

    /**
     * Builds a new map on each call with the consumer key and secret under the two AUTH_INFO keys;
     * a value is null when never set.
     */
    @Override
    public Map<String,String> getAuthInfo(){
        Map<String,String> map=new HashMap<String, String>();
        map.put(AUTH_INFO_CONSUMER_KEY,getConsumerKey());
        map.put(AUTH_INFO_CONSUMER_SECRET,getConsumerSecret());
        return map;
    }

    /**
     * Only delegates to the superclass; declaring it in this package makes it callable from the
     * provider here, which calls it in setContext.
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


    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Only the access token counts; the access secret and platform id are not checked.
     */
    @Override
    public boolean isAuthorized(){
        if(TextUtils.isEmpty(getAccessToken())){
            return false;
        }
        return true;
    }

    @Override
    public void requestMe(final SignRequestCallback callback) {
        // Without a token the callback gets an error and nothing is sent.
        if(!isAuthorized()){
            callback.done(null, new Exception("not authorized"));
            return;
        }
        // No id or token is in the URL; the account is the one whose token signs the request.
        String url= "https://api.twitter.com/1.1/account/verify_credentials.json";
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // If the server replied, its body text becomes the message so the reply reaches
                // the caller; a failure with no response passes the Volley error itself.
                if(volleyError.networkResponse!=null){
                    String message=new String(volleyError.networkResponse.data);
                    callback.done(null,new Exception(message));
                }
                else{
                    callback.done(null,volleyError);
                }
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
                    // The body is decoded with the platform default charset. A body that is not a
                    // JSON object is answered as a ParseError.
                    JSONObject jsonObject = new JSONObject(new String(networkResponse.data));
                    // The null cache entry keeps the reply out of Volley's cache.
                    return Response.success(jsonObject,null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

        };
        // The info tag lets the queue cancel pending account requests together.
        request.setTag("info");
        requestQueue.add(request);
    }
}
