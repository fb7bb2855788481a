/*
 * Tests the app's web screen under Robolectric by calling its WebViewClient and WebChromeClient
 * callbacks directly and checking the effects through shadows: which URLs loaded, which intents
 * started, whether the loading overlay is visible, and what was logged. Most tests first call
 * launch(), which starts the manifest's launcher activity and stores the screen and its web view
 * in fields. The helpers route, request and openPopUp build the inputs those callbacks expect.
 * Timing checks use idleFor, which lets real time pass and then runs the work queued on the main
 * looper.
 */
package com.galnolin.mansacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpacemanWebScreenTest {
    /**
     * The URL the first test expects from its stored values: the four sub ids become sub_id_9 to
     * sub_id_12 on the tracking link, and the deep link's query campaign=x&src=y follows them.
     */
    private static final String TRACKED =
            "https://track.example/go?sub_id_9=a9&sub_id_10=b10&sub_id_11=c11&sub_id_12=d12&campaign=x&src=y";

    /**
     * Each launch() call sets this field and the next one, replacing the previous screen.
     */
    private Activity screen;
    private WebView web;

    private void launch() {
        screen = Start.launch().get();
        web = screen.findViewById(R.id.spaceman_web_view);
    }

    private View overlay() {
        return screen.findViewById(R.id.spaceman_screen_container);
    }

    /**
     * Sleeps in real time first and then idles the looper, so any main-thread work that checks
     * elapsed time sees the delay.
     */
    private static void idleFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsTrackingLinkOnceThenSavedFinalLink() {
        Start.store("https://track.example/go", "a9", "b10", "c11", "d12", "app://open?campaign=x&src=y");
        launch();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(TRACKED, shadowOf(web).getLastLoadedUrl());
        // The URL that was loaded is also saved under finalLinkTag_/finalLinkData_, where a later
        // launch reads it.
        assertEquals(TRACKED, screen.getSharedPreferences("finalLinkTag_", Activity.MODE_PRIVATE)
                .getString("finalLinkData_", null));

        // Start.put skips null values, so this call changes only the tracking link and subId9 and
        // leaves the other stored keys as they were.
        Start.store("https://track.example/other", "changed", null, null, null, null);
        launch();
        // The second launch still loads TRACKED and not the changed link, so the saved final link
        // takes precedence over the stored inputs.
        assertEquals(TRACKED, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void routesLinksInBothForms() {
        launch();
        ShadowActivity started = shadowOf(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each link kind goes through both shouldOverrideUrlLoading overloads, the String one and
        // the WebResourceRequest one, and both must give the same result.
        for (boolean asRequest : new boolean[]{false, true}) {
            assertTrue(route(client, asRequest, "mailto:help@example.com"));
            // A mailto link starts a chooser whose EXTRA_INTENT carries the address in
            // EXTRA_EMAIL.
            Intent chooser = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            assertTrue(route(client, asRequest, "tel:+123456"));
            Intent dial = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+123456", dial.getDataString());

            assertTrue(route(client, asRequest, "https://t.me/joinchat/abc"));
            Intent view = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://t.me/joinchat/abc", view.getDataString());

            // Appending "false" or "true" gives each pass its own URL, so the second pass cannot
            // succeed on the URL left by the first.
            String page = "https://example.com/page" + asRequest;
            assertTrue(route(client, asRequest, page));
            // An ordinary page starts no activity. It loads in the same view with a Referer header
            // equal to the page itself.
            assertNull(started.getNextStartedActivity());
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertEquals(page, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        }
    }

    /**
     * Returns the client's answer. Every link kind here expects true, meaning the screen handled
     * the URL itself.
     */
    private boolean route(WebViewClient client, boolean asRequest, String url) {
        if (asRequest) {
            return client.shouldOverrideUrlLoading(web, request(url, false));
        }
        return client.shouldOverrideUrlLoading(web, url);
    }

    /**
     * Builds a minimal main-frame GET request. The redirect flag lets the timing test send a
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void overlayHidesAfterPageFinishedAndFullProgress() throws InterruptedException {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Hides the overlay by hand so that the next assertion shows onPageStarted makes it
        // visible again.
        overlay().setVisibility(View.GONE);
        client.onPageStarted(web, "https://example.com/", null);
        assertEquals(View.VISIBLE, overlay().getVisibility());

        // Progress 50, then page finished, then 100, followed by a one-second wait. The redirect
        // at t=1s must keep the overlay visible at t=2s, and it must be gone by t=3s.
        chrome.onProgressChanged(web, 50);
        client.onPageFinished(web, "https://example.com/");
        chrome.onProgressChanged(web, 100);
        idleFor(1000);
        client.shouldOverrideUrlLoading(web, request("https://example.com/moved", true));
        idleFor(1000);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        idleFor(1000);
        assertEquals(View.GONE, overlay().getVisibility());

        // After a commit at 60% progress the overlay is still visible 1.7 s later. It goes only
        // after progress reaches 100, so full progress is required.
        client.onPageCommitVisible(web, "https://example.com/moved");
        chrome.onProgressChanged(web, 60);
        idleFor(1700);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        chrome.onProgressChanged(web, 100);
        idleFor(1700);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void finishedPageIsReportedToTrackingServices() {
        launch();
        // Clearing the log makes get(0) below the entry produced by this onPageFinished.
        ShadowLog.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/done");
        // In this build the OneSignal, YandexMetrica and AppsFlyerLib classes log each call under
        // their own names, so these lines show the tag, event and values the screen sent.
        assertEquals("sendTag user=1", ShadowLog.getLogsForTag("OneSignal").get(0).msg);
        assertEquals("reportEvent webViewTrackingUrl {trackingUrl=https://example.com/done}",
                ShadowLog.getLogsForTag("YandexMetrica").get(0).msg);
        assertEquals("trackEvent com.galnolin.mansacy web {af_param_1=33}",
                ShadowLog.getLogsForTag("AppsFlyerLib").get(0).msg);
    }

    /**
     * Mimics a page that asks for a new window, not as a dialog and with a user gesture.
     * onCreateWindow must return true and put the new view into the transport.
     */
    private WebView openPopUp() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popUpOpensOverPageAndClosesItself() throws InterruptedException {
        launch();
        ViewGroup container = screen.findViewById(R.id.spaceman_web_container);
        WebView pop = openPopUp();
        // The pop-up is added as the container's last child, so it is drawn above the main view.
        assertSame(pop, container.getChildAt(container.getChildCount() - 1));
        assertTrue(pop.getSettings().getJavaScriptEnabled());
        // The pop-up gets the same client class and the same "exec" bridge as the main view.
        assertTrue(shadowOf(pop).getWebViewClient() instanceof SpacemanWebScreen.WebClientMy);
        assertTrue(shadowOf(pop).getJavascriptInterface("exec") instanceof SpacemanWebScreen.MyJavascriptInterface);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // The overlay shown for the pop-up hides once the pop-up's own chrome client reports 100.
        shadowOf(pop).getWebChromeClient().onProgressChanged(pop, 100);
        idleFor(1700);
        assertEquals(View.GONE, overlay().getVisibility());

        // The pop-up asking to close itself removes it from the container.
        shadowOf(pop).getWebChromeClient().onCloseWindow(pop);
        assertEquals(-1, container.indexOfChild(pop));
    }

    @Test
    public void backClosesPopUpElseGoesBackInHistory() {
        launch();
        ViewGroup container = screen.findViewById(R.id.spaceman_web_container);
        // Two history entries give the main view a page it can go back to.
        shadowOf(web).pushEntryToHistory("https://example.com/first");
        shadowOf(web).pushEntryToHistory("https://example.com/second");
        WebView pop = openPopUp();
        // The first back press removes the pop-up without calling goBack. The second, with no
        // pop-up open, calls goBack once.
        screen.onBackPressed();
        assertEquals(-1, container.indexOfChild(pop));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsResultToPage() {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        Uri file = Uri.parse("content://files/photo.png");

        assertTrue(chrome.onShowFileChooser(web, first::add, null));
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, first.get(0));

        // A cancelled chooser hands null to the pending callback, so first now holds two entries.
        chrome.onShowFileChooser(web, first::add, null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, first.size());
        assertNull(first.get(1));

        // A second request while one is pending gives the pending callback null. The new callback
        // gets nothing until its own result arrives.
        chrome.onShowFileChooser(web, first::add, null);
        chrome.onShowFileChooser(web, second::add, null);
        assertEquals(3, first.size());
        assertNull(first.get(2));
        assertTrue(second.isEmpty());

        // The older openFileChooser form receives the single Uri itself, not an array.
        List<Uri> old = new ArrayList<>();
        ((SpacemanWebScreen.MyWebChromeClient) chrome).openFileChooser(old::add, "*/*", "");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(List.of(file), old);
    }

    @Test
    public void bridgeLogsValidJsonAndRefusesInvalid() throws JSONException {
        launch();
        SpacemanWebScreen.MyJavascriptInterface exec =
                (SpacemanWebScreen.MyJavascriptInterface) shadowOf(web).getJavascriptInterface("exec");
        ShadowLog.clear();
        // Valid JSON makes the bridge write one entry under the tag WTF once the looper runs.
        exec.postMessage("event", "{\"name\":\"deposit\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("WTF").size());

        // Invalid JSON throws JSONException straight out of postMessage and logs nothing more, so
        // the count stays at 1.
        assertThrows(JSONException.class, () -> exec.postMessage("event", "not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("WTF").size());
    }

    @Test
    public void recreatedScreenRestoresWebViewState() {
        // Uses the controller directly so that the test can recreate the activity.
        ActivityController<? extends Activity> controller = Start.launch();
        WebView before = controller.get().findViewById(R.id.spaceman_web_view);
        shadowOf(before).pushEntryToHistory("https://example.com/first");
        shadowOf(before).pushEntryToHistory("https://example.com/second");
        // Recreation destroys and rebuilds the activity from its saved state. The new web view
        // must come back with both history entries and the second one current.
        controller.recreate();
        WebView after = controller.get().findViewById(R.id.spaceman_web_view);
        WebBackForwardList history = after.copyBackForwardList();
        assertEquals(2, history.getSize());
        assertEquals("https://example.com/second", history.getCurrentItem().getUrl());
    }
}
