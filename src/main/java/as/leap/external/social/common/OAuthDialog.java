/*
 * The dialog's WebViewClient sends every navigation, page start and load error through
 * handleRedirect, which tests the URL against the redirect prefix. The finished flag is shared by
 * those hooks and the cancel listener, so exactly one of onFinish, onError or onCancel is called
 * per dialog. A caller builds the dialog with the keys it needs and calls show(), after which
 * onCreate builds the WebView and loads the authorize URL.
 */
package as.leap.external.social.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import as.leap.LCLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a provider's authorize page in a WebView. When the page redirects to the redirect URL, the
 * dialog closes and hands the values the provider asked for (e.g. "code") to the handler. A load
 * error or an "error" in the redirect goes to onError; backing out, or a redirect without the
 * values, goes to onCancel.
 */
public class OAuthDialog extends Dialog {

    private static final String TAG = OAuthDialog.class.getName();

    private final AuthType authType;
    private final List<String> responseKeys;
    private final String authorizeUrl;
    private final String redirectUrl;
    private final FlowResultHandler handler;

    /**
     * Set once the handler has been told, so it hears only one outcome.
     */
    private boolean finished;

    public OAuthDialog(Context context, AuthType authType, List<String> responseKeys,
                       String authorizeUrl, String redirectUrl, FlowResultHandler handler) {
        super(context);
        this.authType = authType;
        this.responseKeys = responseKeys;
        this.authorizeUrl = authorizeUrl;
        this.redirectUrl = redirectUrl;
        this.handler = handler;
        // dismiss() called by this class does not fire this listener, but a back press or an
        // outside touch does; the finished check drops a cancel that comes after an outcome was
        // already reported.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!finished) {
                    finished = true;
                    OAuthDialog.this.handler.onCancel();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts a window feature before any content is set, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OAuthWebViewClient());
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stretches the dialog window itself, which would otherwise wrap its content rather than
        // fill the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LCLog.d(TAG, authType.get() + " authorize: " + authorizeUrl);
        webView.loadUrl(authorizeUrl);
    }

    /**
     * Returns false for any page but the redirect URL.
     */
    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        // Still returns true so that a second hook for the same URL, such as onPageStarted after
        // shouldOverrideUrlLoading, keeps the redirect page from loading.
        if (finished) {
            return true;
        }
        finished = true;
        dismiss();

        Map<String, String> values = readValues(url);
        Map<String, String> result = new HashMap<String, String>();
        // Only keys that are present are copied; with keys ["code"] and "...?code=abc&state=1",
        // result is {code=abc}, whose size 1 equals 1, so onFinish is called.
        for (String key : responseKeys) {
            if (values.containsKey(key)) {
                result.put(key, values.get(key));
            }
        }
        if (result.size() == responseKeys.size()) {
            handler.onFinish(result);
        } else if (values.containsKey("error")) {
            String description = values.containsKey("error_description")
                    ? values.get("error_description") : values.get("error");
            handler.onError(WebViewClient.ERROR_UNKNOWN, description, url);
        } else {
            handler.onCancel();
        }
        return true;
    }

    /**
     * The parameters of both the query and the fragment (implicit flows answer in the fragment).
     */
    private static Map<String, String> readValues(String url) {
        Map<String, String> values = new HashMap<String, String>();
        Uri uri = Uri.parse(url);
        putParameters(values, uri.getEncodedQuery());
        // The fragment is read after the query, so a key found in both keeps the fragment's value.
        putParameters(values, uri.getEncodedFragment());
        return values;
    }

    private static void putParameters(Map<String, String> values, String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int index = pair.indexOf('=');
            // A pair with no '=' or starting with '=' is stored whole as a key with an empty
            // value; empty pairs, as in "a=1&&b=2", are skipped.
            if (index > 0) {
                // Decoding happens after the split, so an encoded '&' or '=' inside a value does
                // not break the pair.
                values.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
            } else if (pair.length() > 0) {
                values.put(Uri.decode(pair), "");
            }
        }
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True keeps the WebView from loading the redirect URL; any other URL goes to the
            // default, which lets the WebView load it.
            return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches the redirect URL when a load starts without shouldOverrideUrlLoading having
            // taken it; stopLoading keeps the redirect page from showing.
            if (handleRedirect(url)) {
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed load of the redirect URL itself is still read as the flow's result, and an
            // error after an outcome is ignored.
            if (handleRedirect(failingUrl) || finished) {
                return;
            }
            finished = true;
            dismiss();
            handler.onError(errorCode, description, failingUrl);
        }
    }

    /**
     * Receives the single outcome of one dialog.
     */
    public interface FlowResultHandler {

        void onFinish(Map<String, String> values);

        void onError(int errorCode, String description, String failingUrl);

        void onCancel();
    }
}
