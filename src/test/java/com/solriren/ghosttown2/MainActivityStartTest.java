/*
 * Builds MainActivity under Robolectric and checks its start: the asset page is loaded, JavaScript
 * and DOM storage are on, universal access from file URLs is off, and the bridge Android reports
 * no storage permission.
 */
package com.solriren.ghosttown2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start. Run alone, it starts the app in its host: mvn -B test -Dtest=MainActivityStartTest */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test public void startLoadsThePageWithTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/android.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        MainActivity.myJsInterface bridge = (MainActivity.myJsInterface) shadowOf(webView).getJavascriptInterface("Android");
        assertFalse(bridge.hasPermissionWriteExternalStorage());
        // Opening android.html from the assets throws if the file is missing, which fails the
        // test; the stream is closed at once.
        activity.getAssets().open("android.html").close();
    }
}
