// Stand-in for the AppsFlyer attribution SDK, which sends nothing without the maker's dev key and needs
// a server that this machine can't reach. It has only what the app calls and writes what it is given to
// the Android log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyerLib", "trackEvent " + context.getPackageName() + " " + eventName + " " + eventValues);
    }
}
