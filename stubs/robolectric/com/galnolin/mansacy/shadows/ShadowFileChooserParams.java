// Stand-in for the host's WebChromeClient.FileChooserParams.parseResult: Robolectric has no WebView
// provider, whose parseResult it would call. Registered in robolectric.properties for every run.
package com.galnolin.mansacy.shadows;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    // The chosen file's Uri; null when the chooser was cancelled or returned nothing.
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
