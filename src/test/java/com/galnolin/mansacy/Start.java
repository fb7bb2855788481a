package com.galnolin.mansacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric: {@code mvn -q test -Dtest=Start -Dtrack=... -Dsub9=...} (see README).
 * The tests launch the screen through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        store(System.getProperty("track"), System.getProperty("sub9"), System.getProperty("sub10"),
                System.getProperty("sub11"), System.getProperty("sub12"), System.getProperty("deep"));
        put("finalLinkTag_", "finalLinkData_", System.getProperty("final"));
        Activity screen = launch().get();
        WebView webView = screen.findViewById(R.id.spaceman_web_view);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        boolean shown = screen.findViewById(R.id.spaceman_screen_container).getVisibility() == View.VISIBLE;
        System.out.println("Loading overlay: " + (shown ? "shown" : "hidden"));
    }

    /** Writes what the app's earlier screen, not in this project, leaves for this one. */
    static void store(String trackLink, String subId9, String subId10, String subId11, String subId12, String deepLink) {
        put("parsedJsonTag", "parsedJsonData", trackLink);
        put("subId9Tag", "subId9", subId9);
        put("subId10Tag", "subId10", subId10);
        put("subId11Tag", "subId11", subId11);
        put("subId12Tag", "subId12", subId12);
        put("deepLinkTag", "_deepLinkData", deepLink);
    }

    static void put(String prefs, String key, String value) {
        if (value != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Activity.MODE_PRIVATE)
                    .edit().putString(key, value).commit();
        }
    }

    /** Launches the activity that the manifest declares as the launcher entry, as a device does. */
    static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(entry, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
