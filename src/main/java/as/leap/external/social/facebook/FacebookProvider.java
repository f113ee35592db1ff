/*
 * setContext must run before authorize, the URL methods or deauthorize, because the platform and
 * the Volley queue are made there and the URLs read the app id from the platform. authorize shows
 * an OAuthDialog that waits for "code". onFinish passes that code to requestAccessToken, which
 * GETs the token URL, stores the token and its expiry on the platform, then calls requestMe to
 * fill in the id and name before reporting onSuccess. getAuthData and restoreAuthentication move
 * the platform's state to and from the user's auth data JSON.
 */
package as.leap.external.social.facebook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import as.leap.LCLog;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;
import as.leap.external.social.common.OAuthDialog;
import as.leap.external.social.common.Platform;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Facebook OAuth code flow: a dialog gets the code, the code is exchanged for an access
 * token, and the Graph API's "me" gives the user id and name.
 */
public class FacebookProvider extends AuthenticationProvider {
    private final static String TAG = FacebookProvider.class.getName();

    /**
     * These are copied onto the platform on each setContext call; empty values are not copied.
     */
    private String applicationId;
    private String applicationSecret;

    private String redirectUrl;
    private FacebookPlatform    platform;
    private List<String>        permissions;
    /**
     * The context the OAuthDialog is shown in.
     */
    private Context             context;
    private RequestQueue        requestQueue;

    /**
     * No platform or request queue exists until setContext makes them.
     */
    public FacebookProvider(String applicationId, String applicationSecret) {
        this.applicationId = applicationId;
        this.applicationSecret = applicationSecret;
    }

    @Override
    public void setContext(Context context) {
        // The platform is reused across context changes so a restored token survives.
        if (platform == null) {
            platform = new FacebookPlatform(context);
        } else {
            platform.updateContext(context);
        }
        this.context = context;
        // One queue is kept for the provider's lifetime and set on the platform again after each
        // context change.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        platform.setRequestQueue(requestQueue);

        if (!TextUtils.isEmpty(applicationId)) {
            platform.setApplicationId(applicationId);
        }
        if (!TextUtils.isEmpty(applicationSecret)) {
            platform.setClientSecret(applicationSecret);
        }
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // "code" is the only key, so the dialog calls onFinish only when the redirect carries a
        // code.
        final List<String> responseList = new ArrayList<String>();
        responseList.add("code");
        new OAuthDialog(context, AuthType.FACEBOOK, responseList,
                getAuthorizeUrl(), getRedirectUrl(), new OAuthDialog.FlowResultHandler() {
            @Override
            public void onFinish(Map<String, String> values) {
                requestAccessToken(values, callback);
            }

            @Override
            public void onError(int code, String description, String failingUrl) {
                // The WebView error code is dropped; the message joins the description with the
                // URL that failed.
                String msg = description + "\nfail on url: " + failingUrl;
                callback.onError(new Exception(msg));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        }).show();
    }

    @Override
    public void deauthorize() {
        // Only the token and expiry are cleared; the platform id and other info stay.
        platform.setAccessToken(null);
        platform.setExpires(null);
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        // Before setContext there is no platform to restore into, yet the method still reports
        // true.
        if (platform == null) {
            return true;
        }
        if (authData == null || authData.length() == 0) {
            deauthorize();
            return true;
        }
        try {
            Iterator<String> it = authData.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Keys match those written by getAuthData and LCFacebookUtils.
                if ("access_token".equals(key)) {
                    platform.setAccessToken(authData.getString("access_token"));
                } else if ("id".equals(key)) {
                    platform.setPlatformId(authData.getString("id"));
                } else if ("expiration_date".equals(key)) {
                    // Android's getString turns the number written by getAuthData back into its
                    // decimal text.
                    platform.setExpires(authData.getString("expiration_date"));
                } else {
                    // Keys this method does not know are kept on the platform as other info.
                    platform.addInfo(key, authData.get(key));
                }
            }
            return true;
        } catch (JSONException e) {
        }
        // A JSONException gives false, and keys read before it stay applied.
        return false;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    @Override
    public void requestAccessToken(final Map<String, String> values, final AuthenticationCallback callback) {
        // Volley's Request is subclassed anonymously, so parsing and delivery are defined below.
        // On error, a response body becomes the exception message; with no response the
        // VolleyError itself is passed on.
        Request request = new Request(Request.Method.GET, getAccessTokenUrl(values), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    String reason = new String(error.networkResponse.data);
                    callback.onError(new Exception(reason));
                    return;
                }
                callback.onError(error);
            }
        }) {
            // A reply without access_token ends the flow with onError, and no "me" request is
            // made; expires_in is optional.
            protected void handleResponse(JSONObject json) {
                try {
                    String accessToken = json.getString("access_token");
                    platform.setAccessToken(accessToken);
                    // expires_in counts seconds from now; the auth data keeps the date in ms.
                    if (json.has("expires_in")) {
                        // With expires_in 3600 the stored value is now + 3,600,000 ms, written as
                        // its decimal text.
                        long expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
                        platform.setExpires(String.valueOf(expiresAt));
                    }
                } catch (Exception e) {
                    callback.onError(new Exception("parse json error"));
                    return;
                }
                requestMe(callback);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String resultString = new String(response.data);
                    JSONObject result = new JSONObject(resultString);
                    // The null cache entry keeps Volley from caching the token reply.
                    return Response.success(result, null);
                } catch (JSONException e) {
                    LCLog.e(TAG, e);
                    // A body that is not JSON becomes a ParseError with no networkResponse, so the
                    // error listener hands on the ParseError itself.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(Object json) {
                // Volley delivers on the main thread, so the callbacks below run there.
                handleResponse((JSONObject) json);
            }
        };
        // The tag lets every Facebook request on the queue be cancelled together with
        // cancelAll("facebook").
        request.setTag("facebook");
        requestQueue.add(request);
    }

    /**
     * Asks the Graph API who holds the token; success is reported once the id is known.
     */
    private void requestMe(final AuthenticationCallback callback) {
        platform.requestMe(new Platform.SignRequestCallback() {
            @Override
            public void done(JSONObject response, Exception e) {
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                try {
                    // A reply without id gives onError; a missing name is stored as null.
                    platform.setPlatformId(response.getString("id"));
                    platform.setName(response.optString("name", null));
                    callback.onSuccess();
                } catch (JSONException e1) {
                    callback.onError(new Exception("parse json error"));
                }
            }
        });
    }

    private String buildScope() {
        if (permissions == null || permissions.isEmpty()) {
            return "";
        }
        // ["email", "public_profile"] gives "&scope=email%2Cpublic_profile", since Uri.encode
        // escapes the comma.
        return "&scope=" + Uri.encode(TextUtils.join(",", permissions));
    }

    @Override
    public String getAccessTokenUrl(Map<String, String> values) {
        // Under OAuth the redirect_uri here must equal the one sent to the authorize page; both
        // come from getRedirectUrl, so they match unless it changes in between. The code, decoded
        // by OAuthDialog, is encoded again here.
        return "https://graph.facebook.com/oauth/access_token?client_id=" + Uri.encode(platform.getApplicationId())
                + "&redirect_uri=" + Uri.encode(getRedirectUrl())
                + "&client_secret=" + Uri.encode(platform.getClientSecret())
                + "&code=" + Uri.encode(values.get("code"));
    }

    @Override
    public String getAuthorizeUrl() {
        return "https://www.facebook.com/dialog/oauth?client_id=" + Uri.encode(platform.getApplicationId())
                + "&redirect_uri=" + Uri.encode(getRedirectUrl())
                + "&response_type=code" + buildScope();
    }

    @Override
    public String getRedirectUrl() {
        if (redirectUrl != null) {
            return redirectUrl;
        }
        // Facebook's own landing page for apps that read the code from a web view.
        return "https://www.facebook.com/connect/login_success.html";
    }

    @Override
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public JSONObject getAuthData() {
        JSONObject info = new JSONObject();
        // Without a platform (setContext never called) the auth data is an empty object.
        if (platform == null) {
            return info;
        }
        try {
            // Null values are not put, so a missing id or token drops that key.
            info.put("id", platform.getPlatformId());
            info.put("access_token", platform.getAccessToken());
            if (!TextUtils.isEmpty(platform.getExpires())) {
                // The stored text is written as a number, which restoreAuthentication later reads
                // back as text.
                info.put("expiration_date", Long.parseLong(platform.getExpires()));
            }
        } catch (JSONException e) {
        }
        return info;
    }
}
