package as.leap.external.social.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import java.util.Map;

import org.json.JSONObject;

/**
 * A sign-in provider: it runs the provider's authorization flow, keeps the result in its platform
 * and hands it to the user as auth data.
 */
public abstract class AuthenticationProvider {

    /**
     * Each showProgressDialog replaces it, so dismissProgressDialog only closes the latest one.
     */
    protected ProgressDialog progressDialog;

    /**
     * Runs the authorization flow; the callback hears how it ended.
     */
    public abstract void authorize(AuthenticationCallback callback);

    /**
     * Forgets the tokens of the signed-in account.
     */
    public abstract void deauthorize();

    /**
     * Takes back the state kept in auth data; null or empty auth data signs out.
     */
    public abstract boolean restoreAuthentication(JSONObject authData);

    public abstract AuthType getAuthType();

    public abstract Platform getPlatform();

    public abstract JSONObject getAuthData();

    public abstract String getAccessToken();

    /**
     * Exchanges what the authorize page handed back for the access token.
     */
    public abstract void requestAccessToken(Map<String, String> values, AuthenticationCallback callback);

    public abstract String getAccessTokenUrl(Map<String, String> values);

    public abstract String getAuthorizeUrl();

    public abstract String getRedirectUrl();

    public abstract void setRedirectUrl(String redirectUrl);

    /**
     * The Activity the flow's dialogs are shown in.
     */
    public abstract void setContext(Context context);

    protected void showProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        // requestWindowFeature has to run before the dialog's content is set, so it must come
        // before show().
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Does nothing when no dialog was shown or it has already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public interface AuthenticationCallback {

        void onSuccess();

        void onError(Throwable e);

        void onCancel();
    }
}
