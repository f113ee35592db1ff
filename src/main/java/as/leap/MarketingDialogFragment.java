/*
 * Shows one marketing message in a retained DialogFragment whose dialog loads the message's local
 * HTML file into a WebView, with a drawn or custom close button on top, sized and animated by the
 * message's location ("center", "full", "top" or "bottom"). The dialog constructor reads the
 * message, loads the HTML and builds the views. When a page finishes loading, the WebView's client
 * injects a viewport meta tag and reveals the layout; the enter animation runs on the fragment's
 * first finish, and each client records an impression on its first finish. Links go through
 * handleUrl, which records a click and then opens a browser, opens another app or starts the close
 * flow. The close link, close button and back key share canDismiss, so the exit animation starts
 * at most once per fragment; the end of that animation dismisses the dialog.
 */
package as.leap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import as.leap.internal.marketing.Campaign;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MarketingDialogFragment extends DialogFragment {
    public static final String TAG = MarketingDialogFragment.class.getName() ;

    /**
     * Set only by newInstance and not written to the arguments Bundle; retaining the instance
     * keeps it across configuration changes, but a fragment rebuilt through the no-argument
     * constructor has null here, and its dialog then dismisses itself as soon as it is shown.
     */
    private MarketingMessage message ;

    public static MarketingDialogFragment newInstance(MarketingMessage message) {
        MarketingDialogFragment fragment = new MarketingDialogFragment() ;
        fragment.message = message;
        return fragment;
    }

    /**
     * Static, so it applies to every fragment: buildViews reads it to decide whether the button is
     * aligned to the web view's right edge, and CloseButton.onDraw reads it to offset the drawn
     * disc and shadow.
     */
    private static LCMarketing.InAppMessageDismissButtonLocation dismissButtonLocation = LCMarketing.InAppMessageDismissButtonLocation.RIGHT ;
    static void setDismissButtonLocation(LCMarketing.InAppMessageDismissButtonLocation location) {
        dismissButtonLocation = location ;
    }

    private static Bitmap closeIcon ;
    /**
     * Passing a different bitmap recycles the previous one, so the caller hands over the icon and
     * must not draw the old one again; passing the same object keeps it, and passing null falls
     * back to the drawn button.
     */
    static void setCloseIcon(Bitmap icon) {
        if (null != closeIcon && closeIcon != icon) {
            closeIcon.recycle();
        }
        closeIcon = icon;
    }

    /**
     * Assigned in onCreateDialog; handleUrl uses it for the close link and the WebView client
     * reads its metrics, size and root layout.
     */
    private MarketingDialog dialog ;

    // 保证关闭流程只触发一次
    private final AtomicBoolean canDismiss = new AtomicBoolean(true) ;

    /**
     * Cleared by the first onPageFinished, so later finishes, including those of a dialog rebuilt
     * for the retained fragment, show the layout without replaying the enter animation.
     */
    private final AtomicBoolean pendingShow = new AtomicBoolean(true) ;

    private boolean htmlLoaded ;

    /**
     * Retaining keeps this object and its message across configuration changes; onCreateDialog
     * still runs again and builds a new dialog.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's constructor reads the message through getMessage, so newInstance must have
        // set it before the framework asks for the dialog.
        return dialog = new MarketingDialog(getActivity());
    }

    /**
     * Handles las://click links; returns false for other links and for an http target that no
     * browser opened.
     */
    public boolean handleUrl(String url) {
        LCLog.d(TAG, "handle paramUrl: " + url) ;
        if (!url.startsWith("las://click")) return false ;

        String target = url.substring(url.indexOf("=") + 1, url.length());
        // The click is recorded before the target is acted on, so it counts even when nothing can
        // open the target.
        LCMarketing.sendMessage(message, LCMarketing.EVENT_TYPE_CLICK);
        // The prefix also matches https; the browser result is returned, so false lets the WebView
        // load the link itself.
        if (target.startsWith("http")) {
            return openInBrowser(target);
        }
        if (target.startsWith("http")) {
            return openInBrowser(target);
        }
        // A close target starts the close flow; a schema target opens its app. Both return true,
        // so the WebView never loads the link itself.
        if (!"las://close".equals(target)) {
            openSchemaUrl(target);
        } else if (canDismiss.getAndSet(false)) {
            MarketingDialog.requestDismiss(dialog);
        }
        return true ;
    }

    /**
     * Resolving first avoids the ActivityNotFoundException startActivity throws when no activity
     * matches; the browser is started from the host activity with no extra flags.
     */
    private boolean openInBrowser(String url) {
        LCLog.internal.log(TAG, "handleHttpRequest " + url);

        Uri uri = Uri.parse(url) ;
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (getActivity().getApplicationContext().getPackageManager().queryIntentActivities(browserIntent, 0).isEmpty()) {
            return false ;
        }

        getActivity().startActivity(browserIntent);
        return true ;
    }

    /**
     * handleUrl ignores this result, so a schema link no app can open is still consumed and
     * nothing opens.
     */
    private boolean openSchemaUrl(String url) {
        LCLog.internal.log(TAG, "handleSchema " + url);
        Uri uri = Uri.parse(url) ;

        // handleUrl has already sent 0 for this click.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (getActivity().getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return false ;
        }
        // Launches the other app's activity in a new task rather than on top of the host's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        return true ;
    }

    // 保留实例时先移除对话框的 dismiss 监听
    @Override public void onDestroyView() {
        // DialogFragment listens for its own dialog's dismiss and removes itself when it fires;
        // clearing the listener stops the dialog torn down with the view on a configuration change
        // from removing the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dismisses at once, without the exit animation and without clearing canDismiss; before
     * onCreateDialog has run it does nothing.
     */
    public void dismissCampaign() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Draws either the static closeIcon or a cached black disc with a white ring and cross over a
     * blurred shadow.
     */
    class CloseButton extends View {
        private final Paint fillPaint ;
        private final Paint blurInnerPaint ;
        private final Paint blurOuterPaint ;

        private final float centerX, centerY, radius, crossHalf, strokeWidth, ringRadius ;

        private Bitmap cachedBitmap ;

        CloseButton(Context context) {
            super(context) ;

            // The web view gets id 2; buildViews aligns this button against that id.
            setId(1) ;

            // BlurMaskFilter is not applied under hardware acceleration, so the shadow needs a
            // software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(LAYER_TYPE_SOFTWARE, null) ;
            }

            // All sizes are dp scaled to pixels: at density 2 the centre is (26, 26), radius 26,
            // cross half-length 10, stroke 5, and ringRadius 23.5 keeps the ring's stroke inside
            // the disc.
            final float density = getResources().getDisplayMetrics().density ;
            centerX = 13.f * density;
            centerY = 13.f * density;
            radius = 13.f * density ;
            crossHalf = 5.f * density ;
            strokeWidth = 2.5f * density ;
            ringRadius = radius - strokeWidth * 0.5f ;

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
            blurInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
            blurInnerPaint.setMaskFilter(new BlurMaskFilter(radius - density, BlurMaskFilter.Blur.INNER)) ;
            blurOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
            blurOuterPaint.setMaskFilter(new BlurMaskFilter(2.f * density, BlurMaskFilter.Blur.OUTER)) ;

            // The view is 40dp square with a custom icon and 30dp without; adding 0.5 before the
            // int cast rounds, so density 1.5 gives 45.5, cast to 45 px.
            float size = (null == closeIcon) ? 30.f : 40.f;
            size = size * density + 0.5f ;
            setLayoutParams(new RelativeLayout.LayoutParams((int) size, (int) size));

            // 26dp is the disc's diameter, so the cached bitmap holds the disc exactly: density 2
            // gives 52 px for a disc from 0 to 52.
            size = 26.f * density + 0.5f ;
            cachedBitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888) ;
            Canvas canvas = new Canvas(cachedBitmap);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, fillPaint);

            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(centerX, centerY, ringRadius, fillPaint);

            // The cross uses the same white stroke paint as the ring but a wider 4.5dp stroke.
            fillPaint.setStrokeWidth(4.5f * density);
            canvas.drawLine(centerX - crossHalf, centerY - crossHalf, centerX + crossHalf, centerY + crossHalf, fillPaint);
            canvas.drawLine(centerX - crossHalf, centerY + crossHalf, centerX + crossHalf, centerY - crossHalf, fillPaint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Bitmap iconToDraw = null ;
            final float density = getResources().getDisplayMetrics().density ;
            float xOffset = 0 ;

            // A custom icon is shifted right by half of height minus width, so a 30-wide, 40-tall
            // icon starts at x 5.
            if (null != closeIcon) {
                iconToDraw = closeIcon ;
                xOffset = (iconToDraw.getHeight() - iconToDraw.getWidth()) / 2.f ;
            } else {
                // After releaseBitmap has run, nothing is drawn.
                if (null == cachedBitmap) return ;

                float dx ;
                // The shadow is shrunk by 1dp and moved down 1dp and right 1dp (LEFT) or 3dp
                // (RIGHT); at density 2 with RIGHT, the 60 px view draws the disc from x 8 to 60
                // and the shadow centred at (32, 28).
                if (dismissButtonLocation == LCMarketing.InAppMessageDismissButtonLocation.LEFT) {
                    xOffset = 0 ;
                    dx = density ;
                } else {
                    xOffset = 4.f * density ;
                    dx = 3.f * density;
                }

                canvas.drawCircle(centerX + dx, centerY + density, radius - density, blurInnerPaint);
                canvas.drawCircle(centerX + dx, centerY + density, radius - density, blurOuterPaint);

                iconToDraw = cachedBitmap ;
            }

            canvas.drawBitmap(iconToDraw, xOffset, 0, fillPaint);
        }

        /**
         * Called from the dialog's onStop; nulling the field makes onDraw skip the drawn button
         * afterwards.
         */
        public void releaseBitmap() {
            if (null != cachedBitmap) {
                cachedBitmap.recycle() ;
                cachedBitmap = null ;
            }
        }
    }

    /**
     * A transparent, full-size WebView with JavaScript and wide viewport enabled, whose link
     * clicks are routed to handleUrl.
     */
    class MarketingWebView extends WebView {
        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        public MarketingWebView(Context context) {
            super(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            setLayoutParams(params);
            setBackgroundColor(Color.TRANSPARENT);
            setInitialScale(1);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setWebViewClient(new WebClient(getActivity()));

            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            addJavascriptInterface(new JsBridge(), "las");
            settings.setUseWideViewPort(true);
            // Remote debugging of web content needs KitKat or later and is turned on only when
            // TestUtils reports a test run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && TestUtils.isTest()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        class WebClient extends WebViewClient {
            private Activity activity;
            /**
             * Guards the impression so it is sent once per client, even though the injected
             * viewport script also goes through loadUrl.
             */
            private boolean firstPage;

            WebClient(Activity activity) {
                this.activity = activity;
                firstPage = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // True consumes the link; false lets the WebView navigate to it.
                return MarketingDialogFragment.this.handleUrl(url) ;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                // applyWindowLayout sets these metrics in the dialog constructor before the HTML
                // is loaded, so they exist before any page finishes.
                DisplayMetrics metrics = dialog.metrics;

                // The centre margin is 10dp rounded, doubled for both sides: density 2 gives 20,
                // shifted to 40.
                int margin = getMessage(MarketingDialogFragment.this).getLocation().equals("center")
                        ? ((int) (1.f * 10 * metrics.density + 0.5f)) << 1 : 0;
                // The shorter screen side bounds the width and the longer the height, so the
                // limits do not change with orientation.
                int maxWidth = (Math.min(metrics.widthPixels, metrics.heightPixels)) - margin;
                int maxHeight = (Math.max(metrics.widthPixels, metrics.heightPixels)) - margin;

                int webViewWidth = (int)(1.f * dialog.width * metrics.density + 0.5f);    //把指定的宽高（dp）换算成像素
                int webViewHeight = (int)(1.f * dialog.height * metrics.density + 0.5f);
                // Example: density 2, screen 1080x1920, centre, message 300x400dp: limits
                // 1040x1880, requested 600x800 px, so the viewport becomes 300x400.
                maxWidth = Math.min(maxWidth, webViewWidth);
                maxHeight = Math.min(maxHeight, webViewHeight);
                float viewportWidth = maxWidth / metrics.density;                            //转换回带密度的值（给js用）
                float viewportHeight = maxHeight / metrics.density;

                String formatStr = "" +
                        "javascript:(function() {" +
                        "  var viewportNode = document.createElement('meta');" +
                        "  viewportNode.name    = 'viewport';" +
                        "  viewportNode.content = 'width=%f, height=%f, user-scalable=no, minimum-scale=.25, maximum-scale=1';" +
                        "  viewportNode.id      = 'metatag';" +
                        "  document.getElementsByTagName('head')[0].appendChild(viewportNode);" +
                        "})()";

                // The %f values print with six decimals, for example "width=300.000000", and the
                // script appends a new meta tag to head each time it runs.
                webView.loadUrl(String.format(formatStr, viewportWidth, viewportHeight));

                // The root layout stays GONE from buildViews until here, so nothing shows before
                // the HTML has rendered.
                MarketingDialog.getRootLayout(dialog).setVisibility(View.VISIBLE);
                if (MarketingDialogFragment.this.pendingShow.getAndSet(false)) {
                    dialog.startEnterAnimation();
                }

                if (firstPage) {
                    firstPage = false;
                    LCMarketing.sendMessage(getMessage(MarketingDialogFragment.this), LCMarketing.EVENT_TYPE_IMPRESSION);
                }
            }
        }
    }

    class JsBridge {
        private JsBridge() {
        }
    }

    /**
     * An inner class, so it reads the fragment's message and canDismiss directly; its constructor
     * decides whether the message can be shown at all.
     */
    public class MarketingDialog extends Dialog {
        /**
         * Dismisses once the dialog is shown: a dismiss before the dialog is shown does nothing,
         * and a dialog built while its activity is stopped is shown only when it starts again.
         */
        private void dismissLater() {
            // Replaces any earlier show listener, so repeated calls still dismiss once, when the
            // dialog is shown.
            setOnShowListener(new OnShowListener() {
                @Override public void onShow(DialogInterface shown) {
                    MarketingDialog.this.dismiss();
                }}) ;
        }

        public MarketingDialog(Context context) {
            super(context);
            LCLog.d(TAG, "new MarketingDialog created") ;

            htmlLoaded = false ;
            // A missing message stops construction before its campaign is read.
            if (getMessage(MarketingDialogFragment.this) == null) {
                dismissLater() ;
                return;
            }

            Campaign campaign = getMessage(MarketingDialogFragment.this).getFromCampaign();
            LCLog.d(TAG, "display " + campaign.getTitle() + " : " + campaign.getTargetCreativeId());

            // Copies location, size and HTML path into fields; applyWindowLayout and the
            // constructor read them from there.
            readMessage() ;
            if (htmlPath == null) {
                // The dismiss waits until the dialog is shown.
                dismissLater() ;
                return;
            }

            // A null read result is handled below by dismissing instead of building views.
            htmlContent = FileHandles.absolute(new File(htmlPath)).tryReadString();
            if (htmlContent == null) {
                dismissLater() ;
                return;
            }

            htmlLoaded = true ;

            // The order matters: applyWindowLayout resizes the web view and close button that
            // buildViews creates and sets the metrics onPageFinished needs, so loading comes last.
            buildViews() ;
            initAnimations() ;
            applyWindowLayout() ;
            // A null base URL and null MIME type make the WebView treat the string as text/html,
            // decoded as UTF-8.
            webView.loadDataWithBaseURL(null, htmlContent, null, "UTF-8", null);
        }

        /**
         * Every animation moves the layout vertically by one parent height over 500 ms: centre,
         * bottom and full enter from below and leave downward, and top enters from above and
         * leaves upward.
         */
        private void initAnimations() {
            enterCenterAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,TranslateAnimation.RELATIVE_TO_PARENT,0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT,1.0f,TranslateAnimation.RELATIVE_TO_PARENT,0.0f);
            enterCenterAnimation.setDuration(500);

            exitCenterAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
            exitCenterAnimation.setDuration(500);

            enterTopAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            enterTopAnimation.setDuration(500);

            exitTopAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
            exitTopAnimation.setDuration(500);

            enterBottomAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            enterBottomAnimation.setDuration(500);

            exitBottomAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
            exitBottomAnimation.setDuration(500);

            enterFullAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            enterFullAnimation.setDuration(500);

            exitFullAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
            exitFullAnimation.setDuration(500);

            Animation.AnimationListener exitListener = new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}

                // An exception from dismiss at the end of the exit animation is logged rather than
                // thrown.
                @Override public void onAnimationEnd(Animation animation) {
                    try {
                        MarketingDialog.this.dismiss();
                    } catch (Exception e) {
                        LCLog.e(TAG, e);
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            };

            exitCenterAnimation.setAnimationListener(exitListener);
            exitTopAnimation.setAnimationListener(exitListener);
            exitBottomAnimation.setAnimationListener(exitListener);
            exitFullAnimation.setAnimationListener(exitListener);

            Animation.AnimationListener enterListener = new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
            };

            enterCenterAnimation.setAnimationListener(enterListener);
            enterTopAnimation.setAnimationListener(enterListener);
            enterBottomAnimation.setAnimationListener(enterListener);
            enterFullAnimation.setAnimationListener(enterListener);
        }

        /**
         * Sizes the window from the display metrics and the message's aspect ratio, or dismisses
         * when the location is none of the four known values.
         */
        private void applyWindowLayout() {
            final Activity activity = getActivity() ;

            WindowManager windowManager = activity.getWindowManager();
            metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            final float rate = 1.f * height / width;
            // The width is capped at 360dp or the shorter screen side: density 2 on 1080x1920
            // gives min(720, 1080) = 720.
            float fixedSize = Math.min(360 * metrics.density, Math.min(metrics.widthPixels, metrics.heightPixels));

            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touches outside the window pass to the windows behind it instead of being blocked.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Matching is case-sensitive; MarketingMessage.setLocation lowercases the value, so
            // "Center" still matches.
            if ("center".equals(location)) {
                window.setLayout(metrics.widthPixels, metrics.heightPixels);
                int margin = (int) (1.f * 10 * metrics.density + 0.5f);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                // With margin 20, fixedSize 720 and width 300dp at density 2: min(680, 600) = 600,
                // so the width is 640, and with ratio 400/300 the height is 800 + 40 = 840.
                layoutParams.width = (int) Math.min(fixedSize - (margin << 1), (int) (1.f * width * metrics.density + 0.5f)) + (margin << 1);
                layoutParams.height = (int) (rate * Math.min(fixedSize - (margin << 1), (int) (1.f * width * metrics.density + 0.5f))) + (margin << 1);
                layoutParams.setMargins(margin, margin, margin, margin);
                webView.setLayoutParams(layoutParams);
                webView.requestLayout();
                RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                // A negative right margin moves the button one margin to the right, past the edge
                // of the right-aligned web view.
                closeButtonParams.setMargins(0, 0, -margin, 0);
                closeButton.setLayoutParams(closeButtonParams);
                closeButton.requestLayout();
            } else if ("full".equals(location)) {
                window.setLayout(metrics.widthPixels, metrics.heightPixels);
            } else if ("top".equals(location)){
                params.y = -268435455;
                // Top and bottom placements turn off dimming behind the window and size it
                // fixedSize wide by fixedSize times the ratio tall, rounded: 720 with ratio 4/3
                // gives 960.
                params.dimAmount = 0;
                window.setLayout((int) fixedSize, (int) (1.f * fixedSize * rate + 0.5f));
            } else if ("bottom".equals(location)) {
                params.y = 268435455;
                params.dimAmount = 0;
                window.setLayout((int) fixedSize, (int) (1.f * fixedSize * rate + 0.5f));
            } else {
                // An unknown location returns before FLAG_FULLSCREEN is set.
                dismissLater() ;
                return;
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 从消息中读取位置、宽高和网页路径
        private void readMessage() {
            location = getMessage(MarketingDialogFragment.this).getLocation();

            // The int size is stored as float so the ratio in applyWindowLayout is float division.
            width = getMessage(MarketingDialogFragment.this).getWidth() ;
            height = getMessage(MarketingDialogFragment.this).getHeight() ;

            htmlPath = getMessage(MarketingDialogFragment.this).getHtmlPath() ;
        }

        // 搭建根布局、网页和关闭按钮
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void buildViews() {
            // step 1: setup background
            rootLayout = new RelativeLayout(getContext());
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            // Made visible by onPageFinished.
            rootLayout.setVisibility(View.GONE);

            // step 2: config containerView background
            contentLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.setLayoutParams(layoutParams);
            rootLayout.addView(contentLayout);

            // step 3: config webView
            webView = new MarketingWebView(getContext());
            // The close button's ALIGN_RIGHT rule refers to this id.
            webView.setId(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (TestUtils.isDebug()) {
                    WebView.setWebContentsDebuggingEnabled(true) ;
                }
            }
            contentLayout.addView(webView);

            // step 4: config buttons
            closeButton = new CloseButton(getContext());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Shares canDismiss with the close link and the back key, so only the first of
                    // them starts the exit.
                    if (getDismissable(MarketingDialogFragment.this).getAndSet(false)) {
                        requestDismiss(MarketingDialog.this);
                    }
                }});

            // For LEFT no rule is added, so RelativeLayout leaves the button at the container's
            // top-left.
            if (dismissButtonLocation == LCMarketing.InAppMessageDismissButtonLocation.RIGHT) {
                RelativeLayout.LayoutParams rightIconParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                rightIconParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
                closeButton.setLayoutParams(rightIconParams);
            }
            // Added after the web view, so it is drawn above it.
            contentLayout.addView(closeButton);

            // Must come before setContentView, which would otherwise cause requestWindowFeature to
            // throw.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(rootLayout);
        }

        private TranslateAnimation enterCenterAnimation, exitCenterAnimation;                                                       /*进入/出动画*/
        private TranslateAnimation enterTopAnimation, exitTopAnimation;
        private TranslateAnimation enterBottomAnimation, exitBottomAnimation;
        private TranslateAnimation enterFullAnimation, exitFullAnimation;

        private String location;                                                           /*位置*/
        private float width, height;                                                          /*宽高*/

        private RelativeLayout rootLayout;                                                       /*根布局（包容一切）*/
        private RelativeLayout contentLayout;                                                    /*内容容器*/
        private MarketingWebView webView;                                                             /*网页*/
        private CloseButton closeButton;                                                      /*关闭按钮*/

        /**
         * Set by applyWindowLayout and read by the WebView client when a page finishes.
         */
        private DisplayMetrics metrics;                                                           /*屏幕尺寸*/
        private String htmlPath, htmlContent;  /*网页-路径,网页-内容*/

        /**
         * Frees the drawn button's bitmap whenever the dialog stops; a custom closeIcon is left
         * alone.
         */
        @Override
        protected void onStop() {
            if (null != closeButton) {
                closeButton.releaseBitmap() ;
            }
            super.onStop();
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed even when canDismiss is already cleared, so more presses during
                // the exit animation neither start it again nor close the dialog.
                if (getDismissable(MarketingDialogFragment.this).getAndSet(false)) {
                    dismissWithAnimation();
                }
                return true;                                            ///Handle the click back event.
            }
            return super.onKeyDown(keyCode, event);                      ///Allow click volume keys.
        }

        /*2 request this dialog to dismiss*/
        public static void requestDismiss(MarketingDialog dialog) {
            dialog.dismissWithAnimation();
        }

        public static TranslateAnimation getExitCenterAnimation(MarketingDialog dialog) {
            return dialog.exitCenterAnimation;
        }

        public static RelativeLayout getRootLayout(MarketingDialog dialog) {
            return dialog.rootLayout;
        }

        public static TranslateAnimation getExitFullAnimation(MarketingDialog dialog) {
            return dialog.exitFullAnimation;
        }

        public static TranslateAnimation getExitTopAnimation(MarketingDialog dialog) {
            return dialog.exitTopAnimation;
        }

        public static TranslateAnimation getExitBottomAnimation(MarketingDialog dialog) {
            return dialog.exitBottomAnimation;
        }

        /*1 start dismiss*/
        private void dismissWithAnimation() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {                                                ///Runs in main thread.
                @Override public void run() {
                    String location = getMessage(MarketingDialogFragment.this).getLocation() ;
                    if ("center".equals(location)) {
                        getRootLayout(MarketingDialog.this).startAnimation(getExitCenterAnimation(MarketingDialog.this));
                    } else if ("full".equals(location)) {
                        getRootLayout(MarketingDialog.this).startAnimation(getExitFullAnimation(MarketingDialog.this));
                    } else if ("top".equals(location)) {
                        getRootLayout(MarketingDialog.this).startAnimation(getExitTopAnimation(MarketingDialog.this));
                    } else if ("bottom".equals(location)) {
                        getRootLayout(MarketingDialog.this).startAnimation(getExitBottomAnimation(MarketingDialog.this));
                    }
                }});
        }

        /**
         * Called from onPageFinished the first time the fragment's page finishes; an unknown
         * location starts nothing.
         */
        private void startEnterAnimation() {
            String location = getMessage(MarketingDialogFragment.this).getLocation() ;
            if ("center".equals(location)) {
                rootLayout.startAnimation(enterCenterAnimation);
            } else if ("full".equals(location)) {
                rootLayout.startAnimation(enterFullAnimation);
            } else if ("top".equals(location)) {
                rootLayout.startAnimation(enterTopAnimation);
            } else if ("bottom".equals(location)) {
                rootLayout.startAnimation(enterBottomAnimation);
            }
        }
    }

    public static MarketingMessage getMessage(MarketingDialogFragment fragment) {
        return fragment.message;
    }

    /**
     * The flag that the close link, close button and back key clear before starting the exit.
     */
    public static AtomicBoolean getDismissable(MarketingDialogFragment fragment) {
        return fragment.canDismiss;
    }
}
