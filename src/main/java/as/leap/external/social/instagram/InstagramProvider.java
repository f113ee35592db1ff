/*
 * Runs Instagram's authorization-code OAuth flow and keeps the result in an InstagramPlatform.
 * setContext creates the platform and one Volley queue and copies the client credentials into it.
 * authorize opens an OAuthDialog on the authorize URL; the values it collects go to
 * requestAccessToken, which POSTs the code with the credentials and redirect URL and copies the
 * returned token and user fields into the platform. getAuthData and restoreAuthentication turn
 * those fields into JSON and back, and deauthorize clears them. Until setContext has run, platform
 * and requestQueue are null.
 */
package as.leap.external.social.instagram;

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

public class InstagramProvider extends AuthenticationProvider{
    private static final String TAG=InstagramProvider.class.getName();

    private InstagramPlatform platform;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Scope names for the authorize URL; null leaves the scope parameter out.
     */
    private List<String> permissions;
    private String clientId;
    private String clientSecret;
    private String redirectUrl;

    public InstagramProvider(String clientId,String clientSecret){
        this(null,clientId,clientSecret);
    }

    /**
     * The credentials are stored at once but only reach the platform when setContext runs, here or
     * later, since a null context skips it.
     */
    public InstagramProvider(Context context,String clientId,String clientSecret) {
        this.clientId=clientId;
        this.clientSecret=clientSecret;
        if(context==null){
            return;
        }
        setContext(context);
    }

    public void setPermissions(List<String> permissions){
        this.permissions=permissions;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void setContext(Context context) {
        // The first call creates the platform; later calls reuse the same object and only update
        // its context.
        if(platform==null){
            platform=new InstagramPlatform(context);
        }
        else{
            platform.updateContext(context);
        }
        this.context = context;
        // The platform's requestMe sends through this same queue, built on the first call only.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        platform.setRequestQueue(requestQueue);
        // Empty credentials are not copied, so values already on the platform stay.
        if(!TextUtils.isEmpty(clientId)){
            platform.setClientId(clientId);
        }
        if(!TextUtils.isEmpty(clientSecret)){
            platform.setClientSecret(clientSecret);
        }
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // Asks the dialog for the authorization code; onFinish passes the collected values on, and
        // the token request reads their code entry.
        final List<String> responseType=new ArrayList<String>();
        responseType.add("code");
        new OAuthDialog(context, AuthType.INSTAGRAM, responseType,
                getAuthorizeUrl(), getRedirectUrl(), new OAuthDialog.FlowResultHandler() {

            @Override
            public void onFinish(Map<String, String> values) {
                requestAccessToken(values, callback);
            }

            @Override
            public void onError(int errorCode, String description, String failingUrl) {
                // Dialog failures become a plain Exception carrying the description and the URL
                // that failed.
                String message=description + "\nfail on url: " + failingUrl;
                Exception e=new Exception(message);
                callback.onError(e);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        }).show();
    }

    @Override
    public void deauthorize() {
        // Clears the token, id and profile fields; the client credentials, otherInfo entries and
        // the queue stay.
        platform.setAccessToken(null);
        platform.setBio(null);
        platform.setFullName(null);
        platform.setPlatformId(null);
        platform.setProfilePicture(null);
        platform.setUserName(null);
        platform.setWebsite(null);
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        // Before setContext there is no platform to restore into, and the call still returns true.
        if(platform == null){
            return true;
        }
        // Null or empty data counts as signed out: the fields are cleared and true is returned.
        if(authData == null || authData.length() == 0){
            deauthorize();
            return true;
        }

        try {
            Iterator<String> authDataKeyIterator = authData.keys();
            while (authDataKeyIterator.hasNext()){
                String key = authDataKeyIterator.next();
                // Five keys map to platform fields; every other key, bio and website included,
                // goes into the platform's extra info through addInfo. Keys absent from the data
                // leave their fields as they were.
                if ("access_token".equals(key)){
                    platform.setAccessToken(authData.getString("access_token"));
                    continue;
                }
                if("id".equals(key)){
                    platform.setPlatformId(authData.getString("id"));
                    continue;
                }
                if("username".equals(key)){
                    platform.setUserName(authData.getString("username"));
                    continue;
                }
                if("full_name".equals(key)){
                    platform.setFullName(authData.getString("full_name"));
                    continue;
                }
                if("profile_picture".equals(key)){
                    platform.setProfilePicture(authData.getString("profile_picture"));
                    continue;
                }
                platform.addInfo(key, authData.get(key));
            }
            return true;
        } catch (JSONException e) {
        }

        // Reached only when a read threw a JSONException; the loop stops there and fields set
        // before it stay set.
        return false;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.INSTAGRAM;
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    private Map<String,String> buildTokenParams(Map<String,String> authValues){
        // Form fields for the code exchange; redirect_uri matches the value the authorize URL
        // sent, since both come from getRedirectUrl.
        Map<String,String> params=new HashMap<String, String>();
        params.put("code",authValues.get("code"));
        params.put("client_id",platform.getClientId());
        params.put("client_secret",platform.getClientSecret());
        params.put("redirect_uri",getRedirectUrl());
        params.put("grant_type","authorization_code");
        return params;
    }

    @Override
    public void requestAccessToken(final Map<String, String> values, final AuthenticationCallback callback) {

        // When the server answered, its body text becomes the error message so its error reply
        // reaches the caller; otherwise the Volley error is passed on as is.
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(volleyError.networkResponse!=null){
                    String message=new String(volleyError.networkResponse.data);
                    callback.onError(new Exception(message));
                }
                else{
                    callback.onError(volleyError);
                }
            }
        };
        // Volley builds the body of this POST from getParams, form-encoded.
        Request<JSONObject> request=new Request(Request.Method.POST,
                getAccessTokenUrl(null),errorListener){
            @Override
            protected void deliverResponse(Object response) {
                handleResponse((JSONObject)response);
            }

            protected void handleResponse(JSONObject response) {
                // The reply must hold access_token and a user object, since getString and
                // getJSONObject throw when a key is missing; any failure here reaches the callback
                // as parse json error.
                try {
                    String access_token=response.getString("access_token");
                    platform.setAccessToken(access_token);

                    JSONObject userInfo=response.getJSONObject("user");
                    if(userInfo!=null){
                        // optString gives an empty string for absent fields: for user
                        // {"id":"1","username":"u"} the platform gets id 1, username u and empty
                        // strings for the other four fields.
                        String id=userInfo.optString("id");
                        String username=userInfo.optString("username");
                        String fullName=userInfo.optString("full_name");
                        String profilePicture=userInfo.optString("profile_picture");
                        String bio=userInfo.optString("bio");
                        String website=userInfo.optString("website");
                        platform.setPlatformId(id);
                        platform.setUserName(username);
                        platform.setFullName(fullName);
                        platform.setProfilePicture(profilePicture);
                        platform.setBio(bio);
                        platform.setWebsite(website);
                    }
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(new Exception("parse json error"));
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
                try {
                    // The body is decoded with the platform default charset. Bad JSON is logged
                    // and answered as a ParseError.
                    JSONObject jsonObject = new JSONObject(new String(networkResponse.data));
                    // The null cache entry keeps the token reply out of Volley's cache.
                    return Response.success(jsonObject,null);
                } catch (JSONException e) {
                    LCLog.e(TAG, e);
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildTokenParams(values);
            }
        };
        // The instagram tag lets the queue cancel pending token requests together.
        request.setTag("instagram");
        requestQueue.add(request);
    }

    private String buildScopeParam(){
        // Comma-joins the permissions: [basic, likes] gives &scope=basic,likes, an empty list
        // gives &scope= and null gives an empty string, leaving the parameter out.
        if(permissions==null){
            return "";
        }
        StringBuilder sb=new StringBuilder();
        boolean isFirst=true;
        for(String p:permissions){
            if(isFirst){
                isFirst=false;
            }
            else{
                sb.append(",");
            }
            sb.append(p);
        }
        return "&scope=" + sb.toString();
    }


    @Override
    public String getAccessTokenUrl(Map<String, String> values) {
        return "https://api.instagram.com/oauth/access_token";
    }

    @Override
    public String getAuthorizeUrl() {
        return String.format("https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=code%s",
                platform.getClientId(),getRedirectUrl(),buildScopeParam());
    }

    @Override
    public String getRedirectUrl() {
        if(redirectUrl!=null){
            return redirectUrl;
        }
        return "http://localhost";
    }

    @Override
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl=redirectUrl;
    }

    @Override
    public JSONObject getAuthData() {
        // A null platform gives an empty object. Null fields are left out, as JSONObject.put with
        // a null value removes the key; the first five keys are the ones restoreAuthentication
        // maps back to fields.
        JSONObject jsonObject=new JSONObject();
        if(platform == null){
            return jsonObject;
        }
        try {
            jsonObject.put("id", platform.getPlatformId());
            jsonObject.put("access_token", platform.getAccessToken());
            jsonObject.put("username", platform.getUserName());
            jsonObject.put("full_name", platform.getFullName());
            jsonObject.put("profile_picture", platform.getProfilePicture());
            jsonObject.put("bio", platform.getBio());
            jsonObject.put("website", platform.getWebsite());
        } catch (JSONException e) {
        }
        return jsonObject;
    }


    /**
     * Scope names to pass to setPermissions.
     */
    public static final class Permissions {
        public static final String BASIC="basic";
        public static final String COMMENTS="comments";
        public static final String RELATIONSHIPS="relationships";
        public static final String LIKES="likes";
    }


}
