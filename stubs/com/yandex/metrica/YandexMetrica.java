// Stand-in for the AppMetrica analytics SDK, which works only when activated with the maker's API key
// and needs a server that this machine can't reach. It has only what the app calls and writes what it
// is given to the Android log.
package com.yandex.metrica;

import android.util.Log;

import java.util.Map;

public class YandexMetrica {
    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i("YandexMetrica", "reportEvent " + eventName + " " + attributes);
    }
}
