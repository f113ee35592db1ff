/*
 * Runs Twitter's OAuth 1.0a flow with the signpost library and keeps the result in a
 * TwitterPlatform. setContext creates the platform, one OAuth consumer and a Volley queue whose
 * connections that consumer signs. authorize fetches a request token on a background task, shows
 * the returned authorize URL in an OAuthDialog and passes the collected oauth_verifier to
 * requestAccessToken. A second task trades it for the access token, copies token and secret to the
 * platform and calls requestMe to fill id and screen name. Every signed request uses the
 * consumer's current token.
 */
package as.leap.external.social.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import as.leap.external.social.common.AuthType;
import as.leap.external.social.common.AuthenticationProvider;
import as.leap.external.social.common.OAuthDialog;
import as.leap.external.social.common.Platform;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterProvider extends AuthenticationProvider {

    private TwitterPlatform platform;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * Holds the consumer key and secret and, once obtained or restored, the user's token;
     * signpost's retrieve calls store the request and then the access token in it.
     */
    private OAuthConsumer consumer;
    /**
     * Endpoints for the request token, access token and authorization steps; both background tasks
     * use this one instance with the same consumer.
     */
    private OAuthProvider oauthProvider=new DefaultOAuthProvider(
            "https://api.twitter.com/oauth/request_token",
            "https://api.twitter.com/oauth/access_token",
            "https://api.twitter.com/oauth/authorize"
    );
    private String consumerKey;
    private String consumerSecret;
    private String redirectUrl;

    public TwitterProvider(String consumerKey,String consumerSecret){
        this(null,consumerKey,consumerSecret);
    }

    /**
     * A null context skips setContext, so the keys are only stored and platform, consumer and
     * queue stay null until setContext is called.
     */
    public TwitterProvider(Context context,String consumerKey,String consumerSecret) {
        this.consumerKey=consumerKey;
        this.consumerSecret=consumerSecret;
        if(context==null){
            return;
        }
        setContext(context);
    }

    @Override
    public void setContext(Context context) {
        if(platform==null){
            platform = new TwitterPlatform(context);
        }
        else{
            platform.updateContext(context);
        }
        this.context = context;
        // Empty keys are not copied to the platform.
        if(!TextUtils.isEmpty(consumerKey)){
            platform.setConsumerKey(consumerKey);
        }
        if(!TextUtils.isEmpty(consumerSecret)){
            platform.setConsumerSecret(consumerSecret);
        }
        // The first call builds the consumer and the queue around it; later calls keep both, so the
        // consumer's token survives a context change.
        if(consumer==null){
            consumer=new DefaultOAuthConsumer(consumerKey,consumerSecret);
            requestQueue=Volley.newRequestQueue(context,new SignedHurlStack(consumer));
        }
        // Each call hands the same signing queue to the platform, so its requestMe goes through
        // this consumer.
        platform.setRequestQueue(requestQueue);
    }

    // Signs every outgoing connection with the OAuth consumer.
    class SignedHurlStack extends HurlStack{
        /**
         * The provider's consumer; signing reads whatever token it holds when the connection is
         * created, so a token set later applies to later requests.
         */
        private final OAuthConsumer consumer;

        public SignedHurlStack(OAuthConsumer consumer){
            this.consumer=consumer;
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            try {
                // A signing failure is printed and the connection is returned unsigned, so the
                // request still goes out.
                consumer.sign(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return conn;
        }
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    /**
     * Fetches a request token off the main thread, then opens the authorization dialog; authorize
     * passes the callback as its single argument.
     */
    public class RequestTokenTask extends AsyncTask<AuthenticationCallback,Void,String> {

        private AuthenticationCallback callback;
        private Exception error;

        RequestTokenTask() {
        }

        @Override
        protected String doInBackground(AuthenticationCallback... authenticationCallbacks) {
            callback=authenticationCallbacks[0];
            try {
                // signpost stores the request token in the consumer and returns the authorize URL
                // that the dialog opens; getRedirectUrl is sent as the callback URL.
                return oauthProvider.retrieveRequestToken(consumer, getRedirectUrl());
            } catch (Exception e) {
                // onPostExecute then receives null and reports this on the main thread.
                error=e;
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the superclass's progress dialog, which onPostExecute dismisses on both
            // outcomes.
            showProgressDialog(context);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String authUrl) {
            super.onPostExecute(authUrl);
            progressDialog.dismiss();
            // null means retrieval failed.
            if(authUrl==null){
                callback.onError(error);
                return ;
            }
            // The dialog is asked for oauth_verifier, which requestAccessToken reads from the
            // values.
            List<String> responseType=new ArrayList<String>();
            responseType.add("oauth_verifier");
            new OAuthDialog(context, AuthType.TWITTER, responseType,
                    authUrl, getRedirectUrl(), new OAuthDialog.FlowResultHandler() {

                @Override
                public void onFinish(Map<String, String> values) {
                    requestAccessToken(values,callback);
                }

                @Override
                public void onError(int errorCode, String description, String failingUrl) {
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
    }

    /**
     * Returns at once; the result arrives on the callback after the request token task, the dialog
     * and the verify task.
     */
    @Override
    public void authorize(AuthenticationCallback callback) {
        new RequestTokenTask().execute(callback);
    }

    @Override
    public void deauthorize() {
        // Clears only the token and secret on the platform; id, screen name and consumer keys
        // stay.
        platform.setAccessToken(null);
        platform.setAccessSecret(null);
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        // Before setContext there is no platform to restore into, and true is returned.
        if(platform == null){
            return true;
        }
        if(authData == null || authData.length() == 0){
            deauthorize();
            return true;
        }

        try {
            Iterator<String> authDataKeyIterator = authData.keys();
            while (authDataKeyIterator.hasNext()){
                String key = authDataKeyIterator.next();
                // Six keys map to platform fields, including the consumer key and secret; every
                // other key goes into extra info through addInfo. Keys absent from the data leave
                // their fields as they were.
                if ("auth_token".equals(key)){
                    platform.setAccessToken(authData.getString("auth_token"));
                    continue;
                }
                if("auth_token_secret".equals(key)) {
                    platform.setAccessSecret(authData.getString("auth_token_secret"));
                    continue;
                }
                if("consumer_key".equals(key)) {
                    platform.setConsumerKey(authData.getString("consumer_key"));
                    continue;
                }
                if("consumer_secret".equals(key)) {
                    platform.setConsumerSecret(authData.getString("consumer_secret"));
                    continue;
                }
                if("id".equals(key)){
                    platform.setPlatformId(authData.getString("id"));
                    continue;
                }
                if("screen_name".equals(key)){
                    platform.setScreenName(authData.getString("screen_name"));
                    continue;
                }
                platform.addInfo(key, authData.get(key));
            }
            // The signing consumer takes the restored token, so requestMe is sent as this user.
            consumer.setTokenWithSecret(platform.getAccessToken(), platform.getAccessSecret());
            return true;
        } catch (JSONException e) {
        }

        // Reached only when a read threw; the loop stops before the consumer gets the token, and
        // false is returned.
        return false;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.TWITTER;
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    /**
     * Trades the verifier for the access token off the main thread, then loads the account's id
     * and screen name.
     */
    public class VerifyTokenTask extends AsyncTask<String,Void,Boolean>{
        private AuthenticationCallback callback;
        private Exception error;

        VerifyTokenTask() {
        }

        protected Boolean doInBackground(String... params) {
            try {
                // On success signpost replaces the consumer's request token with the access token
                // and secret.
                oauthProvider.retrieveAccessToken(consumer, params[0]);
            } catch (Exception e) {
                // setCallback must run before execute. onPostExecute reports this on the main
                // thread.
                error=e;
                return false;
            }
            return true;
        }

        public VerifyTokenTask setCallback(AuthenticationCallback callback){
            this.callback=callback;
            return this;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(context);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the dialog is dismissed and the callback told.
            if(!result){
                TwitterProvider.this.dismissProgressDialog();
                callback.onError(error);
                return ;
            }
            // The consumer now holds the access token, so requestMe through the signing queue runs
            // as the new user; the progress dialog stays up until it answers.
            String token =  consumer.getToken();
            String secret = consumer.getTokenSecret();
            platform.setAccessToken(token);
            platform.setAccessSecret(secret);
            platform.requestMe(new Platform.SignRequestCallback() {
                @Override
                public void done(JSONObject response, Exception e) {
                    dismissProgressDialog();
                    if(e!=null){
                        callback.onError(e);
                        return;
                    }
                    try {
                        // getString turns a numeric id into text; a missing screen_name or id is
                        // printed and skipped, and success is still reported.
                        String screenName = response.getString("screen_name");
                        platform.setScreenName(screenName);
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                    }
                    try {
                        String id = response.getString("id");
                        platform.setPlatformId(id);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    callback.onSuccess();
                }
            });
        }
    }

    @Override
    public void requestAccessToken(Map<String, String> values, AuthenticationCallback callback) {
        // Only oauth_verifier is read from the values; a missing entry passes null to the task.
        new VerifyTokenTask().setCallback(callback).execute(values.get("oauth_verifier"));
    }

    @Override
    public String getAccessTokenUrl(Map<String, String> values) {
        return "https://api.twitter.com/oauth/access_token";
    }

    @Override
    public String getAuthorizeUrl() {
        return "https://api.twitter.com/oauth/authorize";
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
        // a null value removes the key; the keys are the ones restoreAuthentication maps back, and
        // a JSONException is rethrown unchecked.
        JSONObject jsonObject=new JSONObject();
        if(platform == null){
            return jsonObject;
        }
        try {
            jsonObject.put("auth_token", platform.getAccessToken());
            jsonObject.put("auth_token_secret", platform.getAccessSecret());
            jsonObject.put("id", platform.getPlatformId());
            jsonObject.put("consumer_key", platform.getConsumerKey());
            jsonObject.put("consumer_secret", platform.getConsumerSecret());
            jsonObject.put("screen_name", platform.getScreenName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }
}
