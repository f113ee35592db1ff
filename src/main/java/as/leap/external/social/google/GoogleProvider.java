/*
 * Runs Google's OAuth 2.0 authorization-code sign-in on Android and keeps the result on a
 * GooglePlatform. setContext must run before anything else: it creates the platform and a Volley
 * queue, and copies the client credentials in. authorize shows an OAuthDialog on the authorize
 * URL, and the code it returns is POSTed to the token endpoint by requestAccessToken. The token
 * reply stores the access token, id token and expiry, then triggers requestIdToken. That call
 * reads user_id from tokeninfo as the platform id and only then calls onSuccess. getAuthData and
 * restoreAuthentication save and reload the id and access token as JSON.
 */
package as.leap.external.social.google;

import android.content.Context;
import android.text.TextUtils;

import as.leap.LCLog;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;
import as.leap.external.social.common.OAuthDialog;
import as.leap.external.social.common.Platform;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProvider extends AuthenticationProvider {
    private final static String TAG = GoogleProvider.class.getName();

    private String clientId;
    private String clientSecret;

    private String redirectUrl;
    /**
     * Null until setContext runs. After that it is only given each new context, never replaced, so
     * its tokens survive a context change.
     */
    private GooglePlatform      platform;
    private List<String>        permissions;
    private Context             context;
    private RequestQueue        requestQueue;

    /**
     * With no context, the platform and queue stay null until setContext is called, and authorize,
     * deauthorize, getAccessToken and the token requests all need them.
     */
    public GoogleProvider(String clientId, String clientSecret){
        this(null, clientId, clientSecret);
    }

    public GoogleProvider(Context context, String clientId, String clientSecret){
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Returns before setContext, which would otherwise build the platform and a Volley queue
        // from a null context.
        if(context == null){
            return;
        }
        setContext(context);
    }

    @Override
    public void setContext(Context context){
        if(platform == null){
            platform = new GooglePlatform(context);
        }else{
            platform.updateContext(context);
        }
        this.context = context;
        // The request queue is built on the first call only and handed to the platform, so both
        // always share the same queue.
        if(requestQueue == null){
            // Volley.newRequestQueue needs a Context, so the queue can only exist once a context
            // is known.
            requestQueue = Volley.newRequestQueue(context);
        }
        platform.setRequestQueue(requestQueue);

        // An empty credential leaves whatever the platform already holds.
        if(!TextUtils.isEmpty(clientId)){
            platform.setClientId(clientId);
        }
        if(!TextUtils.isEmpty(clientSecret)){
            platform.setClientSecret(clientSecret);
        }

    }

    /**
     * Scope names for setPermissions; buildScope appends them after openid in the authorize URL.
     */
    public static final class Permissions{
        /**
         * Acquire user's email address
         */
        public static final String EMAIL   = "email";

        /**
         * Acquire the user's basic profile information
         */
        public static final String PROFILE = "profile";
    }


    /**
     * getAuthorizeUrl reads this list when authorize runs, so set it first; the list is kept by
     * reference, not copied.
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // Tells the dialog which redirect parameters to collect; only the authorization code is
        // asked for.
        final List<String> responseList = new ArrayList<String>();
        responseList.add("code");
        OAuthDialog dialog = new OAuthDialog(context, AuthType.GOOGLE, responseList,
                getAuthorizeUrl(), getRedirectUrl(), new OAuthDialog.FlowResultHandler() {
            @Override
            public void onFinish(Map<String,String> params) {
                // The map holds the code read from the redirect, which requestAccessToken
                // exchanges for tokens.
                requestAccessToken(params,callback);
            }

            @Override
            public void onError(int code, String description, String failingUrl) {
                // The description and the failing URL are joined on two lines into one message;
                // the numeric code is not included.
                String msg = description + "\nfail on url: " + failingUrl;
                Exception e = new Exception(msg);
                callback.onError(e);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        dialog.show();
    }

    @Override
    public void deauthorize() {
        // Clears only the two tokens; the platform id, credentials and any added info stay.
        platform.setAccessToken(null);
        platform.setIdToken(null);
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        // With no platform there is nothing to restore into, yet true is still returned.
        if(platform == null){
            return true;
        }
        // A null or empty object is taken as signed out, so the tokens are cleared instead.
        if(authData != null && authData.length() != 0){
            try {
                Iterator<String> it = authData.keys();
                while(it.hasNext()){
                    String key = it.next();
                    // The access token and the id are restored; every other key, including an
                    // id token, goes into the info map, so isAuthorized stays false after a
                    // restore.
                    if("access_token".equals(key)){
                        platform.setAccessToken(authData.getString("access_token"));
                    }else if("id".equals(key)){
                        platform.setPlatformId(authData.getString("id"));
                    }else{
                        // authData.get keeps the value's JSON type, so a number or nested object
                        // is stored as such.
                        platform.addInfo(key, authData.get(key));
                    }
                }
                // A JSONException partway leaves the keys already read in place and falls through
                // to return false.
                return true;
            } catch (JSONException e) {
            }
        }else{
            deauthorize();
            return true;
        }
        return false;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    /**
     * Builds the form fields for the code-for-token exchange. redirect_uri comes from
     * getRedirectUrl, the same source as the authorize URL. The code is null if the redirect had
     * none.
     */
    private Map<String, String> createTokenParams(Map<String, String> callbackParams) {
        Map<String, String> tokenParams = new HashMap<String, String>();
        tokenParams.put("code", callbackParams.get("code"));
        tokenParams.put("client_id", platform.getClientId());
        tokenParams.put("client_secret", platform.getClientSecret());
        tokenParams.put("redirect_uri", getRedirectUrl());
        tokenParams.put("grant_type", "authorization_code");
        return tokenParams;
    }

    @Override
    public void requestAccessToken(final Map<String,String> params, final AuthenticationCallback callback) {
        // Because getParams is overridden below, Volley sends those fields as a form-encoded POST
        // body to the fixed token URL.
        Request request = new Request(Request.Method.POST, getAccessTokenUrl(null), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null){
                    String reason = new String(error.networkResponse.data);
                    callback.onError(new Exception(reason));
                    return;
                }
                callback.onError(error);
            }
        }) {
            // All three getString reads come before any setter, so a missing field stores nothing
            // and the caller gets "parse json error".
            protected void handleResponse(JSONObject json) {
                try {
                    String accessToken = json.getString("access_token");
                    String idToken = json.getString("id_token");
                    String expires = json.getString("expires_in");
                    platform.setAccessToken(accessToken);
                    platform.setIdToken(idToken);
                    platform.setExpires(expires);
                    // onSuccess is left to requestIdToken, so sign-in does not finish until the
                    // platform id is known.
                    requestIdToken(idToken, callback);
                }catch (Exception e){
                    callback.onError(new Exception("parse json error"));
                }
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String resultString = new String(response.data);
                    JSONObject result = new JSONObject(resultString);
                    return Response.success(result , null);
                } catch (JSONException e) {
                    // The error is logged, then handed to Volley, which routes it to the error
                    // listener above.
                    LCLog.e(TAG, e);
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return createTokenParams(params);
            }

            @Override
            protected void deliverResponse(Object json) {
                handleResponse((JSONObject)json);
            }
        };
        request.setTag("google");
        requestQueue.add(request);
    }

    /**
     * On success the platform id becomes user_id from the tokeninfo reply, and onSuccess is
     * called. authorize reaches this after the token exchange, but the method is public and takes
     * any id token.
     */
    public void requestIdToken(final String idToken, final AuthenticationCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An HTTP error reply's body becomes the message; without a reply, the VolleyError
                // is passed on.
                if(error.networkResponse != null){
                    String reason = new String(error.networkResponse.data);
                    callback.onError(new Exception(reason));
                    return;
                }
                callback.onError(error);
            }
        };
        String url = "https://www.googleapis.com/oauth2/v1/tokeninfo?id_token=" + idToken;
        Request request = new Request(Request.Method.GET, url, errorListener) {

            protected void handleResponse(JSONObject json) {
                try {
                    // A reply without user_id gives "parse json error", and onSuccess is never
                    // called.
                    String platformId = json.getString("user_id");
                    platform.setPlatformId(platformId);
                    callback.onSuccess();
                }catch (Exception e){
                    callback.onError(new Exception("parse json error"));
                }
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String resultString = new String(response.data);
                    JSONObject result = new JSONObject(resultString);
                    return Response.success(result , null);
                } catch (JSONException e) {
                    LCLog.e(TAG, e);
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(Object json) {
                handleResponse((JSONObject)json);
            }
        };
        // The distinct tags "google" and "google_id" let the token exchange and the id lookup be
        // cancelled separately.
        request.setTag("google_id");
        requestQueue.add(request);
    }

    /**
     * Example: permissions [email, profile] gives " email profile", so the URL ends scope=openid
     * email profile. A null list gives "" and an empty list gives " ".
     */
    private String buildScope() {
        if(permissions == null){
            return "";
        }
        StringBuilder scopeBuilder = new StringBuilder();
        boolean first = true;
        for(String scope : permissions){
            if(!first){
                scopeBuilder.append(" ");
            }else{
                first = false;
            }
            scopeBuilder.append(scope);
        }
        return " " + scopeBuilder.toString();
    }

    @Override
    public String getAccessTokenUrl(Map<String, String> extraParams) {
        // extraParams is ignored; the token endpoint is fixed.
        return "https://accounts.google.com/o/oauth2/token";
    }

    @Override
    public String getAuthorizeUrl() {
        // client_id is read from the platform, so setContext must have copied a non-empty client
        // id before authorize.
        return String.format("https://accounts.google.com/o/oauth2/auth?client_id=%s&response_type=code&redirect_uri=%s&scope=openid%s",
                platform.getClientId(), getRedirectUrl(), buildScope());
    }

    @Override
    public String getRedirectUrl() {
        if(redirectUrl != null){
            return redirectUrl;
        }
        return "http://localhost";
    }


    @Override
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }


    @Override
    public JSONObject getAuthData() {
        // Only id and access_token are saved, the two keys restoreAuthentication reads back into
        // fields. org.json's put drops a key whose value is null, so an unset token is simply
        // absent.
        JSONObject info = new JSONObject();
        if(platform == null){
            return info;
        }
        try {
            info.put("id", platform.getPlatformId());
            info.put("access_token", platform.getAccessToken());
        } catch (JSONException e) {
        }
        return info;
    }
}
