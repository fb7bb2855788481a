// Stand-in for the OneSignal push SDK, which needs Firebase, Play services and a server that this
// machine can't reach. It has only what the app calls and writes what it is given to the Android log.
package com.onesignal;

import android.util.Log;

public class OneSignal {
    public static void sendTag(String key, String value) {
        Log.i("OneSignal", "sendTag " + key + "=" + value);
    }
}
