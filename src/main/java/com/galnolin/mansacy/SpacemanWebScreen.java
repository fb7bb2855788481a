/*
 * Hosts a full-screen WebView activity that loads either a saved final link or a tracking link
 * built from stored preference values, and hides a loading overlay once pages finish. onCreate
 * reads the stored strings, then initWebViewSettings configures the main view and calls
 * setUrlToWebView. getUrl saves the URL it builds, so later launches take the saved-link branch.
 * WebClientMy sends mail, dial and chat-invite links to other apps and reloads every other URL
 * with a Referer header, while MyWebChromeClient drives the shared canHideLoading flag and the
 * Timer that hides the overlay. Pop-up windows open in a second WebView stacked in the same
 * container, and closePopWebView removes it on back or window close.
 */
package com.galnolin.mansacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.appsflyer.AppsFlyerLib;
import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SpacemanWebScreen extends AppCompatActivity {
    private WebView spaceman_web_view;

    private WebSettings webSettings;
    private ConstraintLayout my_container;
    private LinearLayout loadingLayout;
    /**
     * True only when a final link was saved by an earlier getUrl call; it decides which URL
     * setUrlToWebView loads.
     */
    private boolean hasFinalLink = false;

    private String finalLink;
    private String trackLink;
    /**
     * These four values and deepLink are read only when no final link exists; otherwise they stay
     * null and getUrl is not called.
     */
    private String sub_id_9;
    private String sub_id_10;
    private String sub_id_11;
    private String sub_id_12;
    private String deepLink;
    /**
     * Set by onCreateWindow while a pop-up is on screen; when it is non-null, onBackPressed closes
     * the pop-up instead of going back in history.
     */
    private WebView webViewPop;

    /**
     * The two request codes keep the results apart: 5399 for the single-Uri openFileChooser path
     * and 5400 for the Uri-array onShowFileChooser path, both matched in onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE_1 = 5399;
    private static final int FILE_CHOOSER_RESULT_CODE = 5400;
    /**
     * Pending picker callbacks are held until onActivityResult delivers the pick; each is cleared
     * after one delivery so it is answered once.
     */
    private ValueCallback<Uri[]> valueCallback;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Delay in milliseconds before MyTimerTask runs, so the overlay stays up 1.5 s after the last
     * progress-complete or redirect event.
     */
    private long mTimeDelay = 1500;
    private Timer mTimer;
    private MyTimerTask myTimerTask;
    /**
     * Written by onPageStarted, onPageFinished and onProgressChanged; startTimer copies its value
     * into the task when scheduling, so later changes do not affect a task already scheduled.
     */
    private boolean canHideLoading = false;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it.
        setTheme(R.style.MyCustomStyle);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spaceman_web_screen);
        spaceman_web_view = findViewById(R.id.spaceman_web_view);
        webSettings = spaceman_web_view.getSettings();
        my_container = findViewById(R.id.spaceman_web_container);
        loadingLayout = findViewById(R.id.spaceman_screen_container);
        // The overlay starts visible and is hidden only by MyTimerTask.
        loadingLayout.setVisibility(View.VISIBLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // A saved final link takes precedence, and the tracking pieces below are then never read.
        SharedPreferences prefs = getSharedPreferences("finalLinkTag_", MODE_PRIVATE);
        finalLink = prefs.getString("finalLinkData_", null);
        if (finalLink != null) hasFinalLink = true;
        if (!hasFinalLink) {
            SharedPreferences prefs_ = getSharedPreferences("parsedJsonTag", MODE_PRIVATE);
            trackLink = prefs_.getString("parsedJsonData", null);
            SharedPreferences prefs1 = getSharedPreferences("subId9Tag", MODE_PRIVATE);
            sub_id_9 = prefs1.getString("subId9", null);
            SharedPreferences prefs2 = getSharedPreferences("subId10Tag", MODE_PRIVATE);
            sub_id_10 = prefs2.getString("subId10", null);
            SharedPreferences prefs3 = getSharedPreferences("subId11Tag", MODE_PRIVATE);
            sub_id_11 = prefs3.getString("subId11", null);
            SharedPreferences prefs4 = getSharedPreferences("subId12Tag", MODE_PRIVATE);
            sub_id_12 = prefs4.getString("subId12", null);
            SharedPreferences prefs5 = getSharedPreferences("deepLinkTag", MODE_PRIVATE);
            deepLink = prefs5.getString("_deepLinkData", null);
        }

        // Runs after the fields are read, because it ends by loading the URL through
        // setUrlToWebView.
        initWebViewSettings();

    }
    private String getUrl(String trackingUrl, String sub_id_9, String sub_id_10, String sub_id_11, String sub_id_12, String deepLinkValue) {
        String trackingUrl_ = "";
        if (deepLinkValue != null) {
            trackingUrl_ = trackingUrl + "?sub_id_9=" +  sub_id_9 + "&sub_id_10="  + sub_id_10 + "&sub_id_11=" + sub_id_11 + "&sub_id_12=" + sub_id_12 + "&" + deepLinkValue.substring(deepLinkValue.indexOf("?") + 1);
        } else {
            trackingUrl_ = trackingUrl + "?sub_id_9=" +  sub_id_9 + "&sub_id_10="  + sub_id_10 + "&sub_id_11=" + sub_id_11 + "&sub_id_12=" + sub_id_12;
        }
        // apply writes in the background; the returned string is used right away either way.
        SharedPreferences prefs = getSharedPreferences("finalLinkTag_", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("finalLinkData_", trackingUrl_);
        editor.apply();
        return  trackingUrl_;
    }
    /**
     * Hands file picker results back to the WebView. On Lollipop and later, code 5400 goes to the
     * array callback through FileChooserParams.parseResult; code 5399 passes one Uri, or null when
     * the intent is missing or the result is not RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                    // With no pending callback, the result is dropped.
                    if (valueCallback == null) {
                        return;
                    }
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    valueCallback = null;
                    return;
                }
            }
            if (requestCode == FILE_CHOOSER_RESULT_CODE_1 && uploadMessage != null) {
                uploadMessage.onReceiveValue(intent == null || resultCode != RESULT_OK ? null : intent.getData());
                uploadMessage = null;
            }

    }
    /**
     * Back first closes an open pop-up, then steps back through the main view's history; when
     * neither applies it does nothing, so back never finishes the activity here.
     */
    @Override
    public void onBackPressed() {
        if(this.webViewPop != null) {
            closePopWebView();
        } else if (spaceman_web_view.canGoBack()) {
            spaceman_web_view.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the Timer so no hide task runs after the activity is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is stored in the same bundle and restored in
        // onRestoreInstanceState.
        spaceman_web_view.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        spaceman_web_view.restoreState(savedInstanceState);
    }
    /**
     * Sets an app cache of 1024*1024*8 = 8388608 bytes under the app's data directory and resets
     * the cache mode to LOAD_DEFAULT; any exception is printed and ignored, and earlier settings
     * stay in place.
     */
    private void enableHTML5AppCache(WebSettings settings) {
        try {
            settings.setAppCacheMaxSize(1024 * 1024 * 8);
            String appCachePath = "/data/data/" + getPackageName() + "/cache";
            settings.setAppCachePath(appCachePath);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels and purges the previous Timer and task when both exist, then schedules a new task
     * after mTimeDelay. Each call restarts the countdown, so of several calls within 1.5 s only
     * the last one's task runs.
     */
    private void startTimer(boolean canHideLoading) {
        if (mTimer != null && myTimerTask != null) {
            myTimerTask.cancel();
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer();
        myTimerTask = new MyTimerTask(canHideLoading);
        mTimer.schedule(myTimerTask, mTimeDelay);
    }
    /**
     * Gives a pop-up WebView the same settings as the main view, but sets no clients and loads no
     * URL; onCreateWindow does those itself.
     */
    private void initWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        // The LOAD_DEFAULT set below replaces this cache mode, and enableHTML5AppCache sets it
        // again.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.requestFocusFromTouch();
        // Together with setSupportMultipleWindows, this lets page scripts and target links ask for
        // new windows, which arrive in onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setSupportMultipleWindows(true);

        String version = "0.9";
        String ua = webSettings.getUserAgentString();
        // Adds a fixed client marker to the user agent, so pages can tell requests come from this
        // app.
        webSettings.setUserAgentString(ua + " MobileAppClient/Android/" + version);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSavePassword(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        try {
            // createInstance has to run before CookieSyncManager.getInstance is used in
            // onPageFinished; any failure here is ignored.
            CookieSyncManager.createInstance(this);
        } catch (Exception e) {
        }
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are set per WebView; older versions use the
            // global accept flag.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        webSettings.setAllowFileAccess(true);

        webSettings.setAllowFileAccessFromFileURLs(false);

        // Makes MyJavascriptInterface callable from page scripts under the name "exec".
        webView.addJavascriptInterface(new MyJavascriptInterface(), "exec");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        enableHTML5AppCache(webSettings);
        // Reflection repeats the storage and cache settings and adds a database path; the empty
        // catches swallow a missing method or a failed call, so setup carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method method = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
                method.invoke(webSettings, true);
                method = WebSettings.class.getMethod("setDatabaseEnabled", boolean.class);
                method.invoke(webSettings, true);
                method = WebSettings.class.getMethod("setDatabasePath", String.class);
                method.invoke(webSettings, "/data/data/" + getPackageName() + "/databases/");
                method = WebSettings.class.getMethod("setAppCacheMaxSize", long.class);
                // Method.invoke unboxes the Integer 8388608 and widens it to the long parameter.
                method.invoke(webSettings, 8388608);
                method = WebSettings.class.getMethod("setAppCachePath", String.class);
                method.invoke(webSettings, "/data/data/" + getPackageName() + "/cache/");
                method = WebSettings.class.getMethod("setAppCacheEnabled", boolean.class);
                method.invoke(webSettings, true);

            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {
            }

        }
        webView.setFitsSystemWindows(true);
    }
    /**
     * Sets up the main WebView, attaches MyWebChromeClient and WebClientMy, then starts loading.
     * It has to run after onCreate assigns spaceman_web_view and webSettings.
     */
    private void initWebViewSettings() {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        try {
            CookieSyncManager.createInstance(this);
        } catch (Exception e) { }
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(spaceman_web_view, true);
        }else{
            cookieManager.setAcceptCookie(true);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        String version = "0.9";
        String ua = webSettings.getUserAgentString();
        webSettings.setUserAgentString(ua + " MobileAppClient/Android/" + version);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSavePassword(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        spaceman_web_view.addJavascriptInterface(new MyJavascriptInterface(), "exec");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        enableHTML5AppCache(webSettings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method method = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
                method.invoke(webSettings, true);
                method = WebSettings.class.getMethod("setDatabaseEnabled", boolean.class);
                method.invoke(webSettings, true);
                method = WebSettings.class.getMethod("setDatabasePath", String.class);
                method.invoke(webSettings, "/data/data/" + getPackageName() + "/databases/");
                method = WebSettings.class.getMethod("setAppCacheMaxSize", long.class);
                method.invoke(webSettings, 8388608);
                method = WebSettings.class.getMethod("setAppCachePath", String.class);
                method.invoke(webSettings, "/data/data/" + getPackageName() + "/cache/");
                method = WebSettings.class.getMethod("setAppCacheEnabled", boolean.class);
                method.invoke(webSettings, true);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {
            }

        }
        spaceman_web_view.setFitsSystemWindows(true);
        // The clients are attached before loading, so the first page's callbacks already reach the
        // overlay logic.
        spaceman_web_view.setWebChromeClient(new MyWebChromeClient());
        spaceman_web_view.setWebViewClient(new WebClientMy(this));
        setUrlToWebView();
    }

    /**
     * Loads the saved final link, or builds, saves and loads the tracking link. When trackLink is
     * null, the built string starts with "null?".
     */
    private void setUrlToWebView() {
        if (hasFinalLink) {
            spaceman_web_view.loadUrl(finalLink);
        } else {
            spaceman_web_view.loadUrl(getUrl(trackLink, sub_id_9, sub_id_10, sub_id_11, sub_id_12, deepLink));
        }
    }

    /**
     * Runs on the Timer's thread, so the view change is posted to the UI thread; the overlay is
     * hidden only if the flag copied at scheduling time was true.
     */
    private class MyTimerTask extends TimerTask {
        private boolean canHideLoading;

        MyTimerTask(boolean canHideLoading) {
            this.canHideLoading = canHideLoading;
        }

        public void run() {
            runOnUiThread(() -> {
                if (canHideLoading) {
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Page scripts call this object as exec.postMessage. Its Handler is bound to the main looper,
     * so work from the JavaScript thread is posted to the UI thread.
     */
    public static class MyJavascriptInterface {
        private Handler handler = null;

        public MyJavascriptInterface() {
            handler = new Handler(Looper.getMainLooper());
        }

        @JavascriptInterface
        public void postMessage(String type, String messageStr) throws JSONException {
            // Throws if the message is not valid JSON
            new JSONObject(messageStr);
            // Once the message parses, only a log line is posted to the main thread.
            handler.post(new Runnable() {
                public void run() {
                    Log.i("WTF", "@android.webkit.JavascriptInterface postMessage");
                }
            });
        }
    }
    /**
     * Handles navigation for both the main view and pop-ups; mContext is the activity that
     * launches outside intents.
     */
    public class WebClientMy extends WebViewClient {
        private Context mContext;

        public WebClientMy(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Sends the form data again on resubmission without asking the user.
            resend.sendToTarget();
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // The overlay is shown again when a new page becomes visible; only the timer hides it
            // after that.
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            // A redirect restarts the hide countdown with the flag's current value.
            if (request.isRedirect()) {
                startTimer(canHideLoading);
            }
            String redirectUrl = request.getUrl().toString();
            // Checks run in order. A mailto link opens a send chooser with "mailto:" stripped from
            // the address, tel: opens the dialer, a chat-invite link opens in an outside viewer,
            // and any other URL is reloaded in the same view with a Referer header equal to
            // itself. Returning true in every case means the WebView never loads the URL on its
            // own.
            if (request.getUrl().toString().startsWith("mailto")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{request.getUrl().toString().replace("mailto:", "")});
                mContext.startActivity(Intent.createChooser(intent, "Mail to Support"));
            } else if (request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(request.getUrl().toString()));
                mContext.startActivity(intent);
            } else if (request.getUrl().toString().startsWith("https://t.me/joinchat")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                mContext.startActivity(intent);
            } else {
                Map<String, String> extraHeaders = new HashMap<>();
                if (redirectUrl != null) extraHeaders.put("Referer", request.getUrl().toString());
                view.loadUrl(request.getUrl().toString(), extraHeaders);
            }
            return true;
        }

        /**
         * Older string-based callback with the same routing, but it does not restart the timer on
         * redirects.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
                mContext.startActivity(Intent.createChooser(intent, "Mail to Support"));
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
            } else if (url.startsWith("https://t.me/joinchat")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            } else {
                Map<String, String> extraHeaders = new HashMap<>();
                if (url != null) extraHeaders.put("Referer", url);
                view.loadUrl(url, extraHeaders);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingLayout.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
            // Clearing the flag means a redirect during this load schedules a task that will not
            // hide the overlay.
            canHideLoading = false;
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the page done, flushes cookies to storage, then reports the finished URL to
            // the analytics and messaging SDKs. This runs for each finished page, including
            // pop-ups, since they share this client.
            super.onPageFinished(view, url);
            canHideLoading = true;
            try {
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sets a OneSignal tag, sends a YandexMetrica event carrying the URL, and sends an
            // AppsFlyer event with a fixed value.
            OneSignal.sendTag("user", "1");
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("trackingUrl", url);
            YandexMetrica.reportEvent("webViewTrackingUrl", eventMap);
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("af_param_1", "33");
            AppsFlyerLib.getInstance().trackEvent(mContext.getApplicationContext(), "web", eventValues);
        }
    }
    /**
     * Drives the overlay from load progress, and handles new windows and file pickers.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Below 100 the flag is cleared; at 100 a hide countdown starts with the flag true.
            // Example: progress 40, 80 and then 100 leads to one task, which hides the overlay 1.5
            // s after the 100 arrives unless another event restarts the timer.
            if (newProgress < 100) {
                canHideLoading = false;
            } else {
                canHideLoading = true;
                startTimer(canHideLoading);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Elevation 10 raises the overlay so it draws above the pop-up added to the container.
            loadingLayout.setElevation(10);
            loadingLayout.setVisibility(View.VISIBLE);
            // The page's window request completes only after the transport in resultMsg gets the
            // new WebView and the message is sent; returning true reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            webViewPop = new WebView(SpacemanWebScreen.this);
            webViewPop.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            initWebViewSettings(webViewPop);
            webViewPop.setWebViewClient(new WebClientMy(SpacemanWebScreen.this));
            webViewPop.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Passes progress to the outer client, so the pop-up drives the same overlay
                    // timer.
                    MyWebChromeClient.this.onProgressChanged(view, newProgress);
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    // When a script closes the window, the pop-up is removed.
                    closePopWebView();
                }
            });
            // Added after the main view, so it sits on top at full size.
            my_container.addView(webViewPop);
            transport.setWebView(webViewPop);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Not an override; it has the name older WebView versions call for picking one file, and
         * it stores the callback under request code 5399.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE_1);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An earlier pending request is answered with null, so it is finished before the new
            // callback replaces it.
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            }
            valueCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            // Returning true tells the WebView the result will come later through valueCallback.
            startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
            return true;
        }
    }

    /**
     * Removes and destroys the pop-up, makes the main view visible and clears the reference, so
     * back returns to history handling; with no pop-up open it does nothing.
     */
    private void closePopWebView() {
        if (webViewPop != null) {
            my_container.removeView(webViewPop);
            webViewPop.destroy();
            spaceman_web_view.setVisibility(View.VISIBLE);
            webViewPop = null;
        }
    }
}
