package com.solriren.ghosttown2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Jobs 3 to 13: the back button and the bridge Android, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
    private MainActivity activity;
    private WebView webView;
    private MainActivity.myJsInterface bridge;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = (MainActivity.myJsInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test public void setUserAgentUsesTheGivenString() {
        bridge.setUserAgent("X/1");
        assertEquals("X/1", webView.getSettings().getUserAgentString());
    }
}
