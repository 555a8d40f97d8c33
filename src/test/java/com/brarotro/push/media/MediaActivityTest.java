/*
 * Tests MediaActivity and MediaWebView under Robolectric. The cases cover which of the mediaData
 * and url extras gets loaded, how the HTML is encoded, when a progress chrome client is set, back
 * navigation, and empty input. start points the intent at MediaActivity and runs the activity
 * through setup, so its web view has already loaded before any assertion.
 */
package com.brarotro.push.media;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    private static MediaActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MediaActivity.class);
        return Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
    }

    @Test
    public void mediaDataIsShownAsHtmlAndWinsOverTheUrl() {
        // The HTML has %, # and non-ASCII characters; base64 carries them unchanged, which the
        // decoded round-trip below checks.
        String html = "<b>Sale: 50% off #1, Crème brûlée</b>";
        MediaActivity activity = start(new Intent().putExtra("mediaData", html).putExtra("url", "https://example.org/"));

        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("base64", webView.getLastLoadData().encoding);
        // Decoding the loaded data as UTF-8 gives back exactly the original HTML.
        assertEquals(html, new String(Base64.decode(webView.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("text/html; charset=utf-8", webView.getLastLoadData().mimeType);
        // When mediaData is present, the url extra is not loaded.
        assertNull(webView.getLastLoadedUrl());

        MediaWebView mediaWebView = new MediaWebView(RuntimeEnvironment.getApplication());
        mediaWebView.loadMediaData(html);
        // MediaWebView.loadMediaData called directly yields the same encoded data the activity
        // loaded.
        assertEquals(webView.getLastLoadData().data, shadowOf(mediaWebView).getLastLoadData().data);
    }

    @Test
    public void aUrlAloneIsLoadedWithTheProgressClientWhenAsked() {
        // The START_WITH_PROGRESS action asks for a progress client, and the url is loaded when it
        // is the only extra.
        MediaActivity activity = start(new Intent(MediaActivity.START_WITH_PROGRESS).putExtra("url", "https://example.org/"));

        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("https://example.org/", webView.getLastLoadedUrl());
        // The chrome client is a subclass, not the plain WebChromeClient.
        assertFalse(webView.getWebChromeClient().getClass() == WebChromeClient.class);
    }

    @Test
    public void withNeitherExtraNothingLoads() {
        MediaActivity activity = start(new Intent());

        ShadowWebView webView = shadowOf(activity.webView);
        assertNull(webView.getLastLoadedUrl());
        assertNull(webView.getLastLoadData());
        // Without the progress action, the plain WebChromeClient is left in place.
        assertEquals(WebChromeClient.class, webView.getWebChromeClient().getClass());
    }

    @Test
    public void backStepsThroughTheWebViewsHistoryFirst() {
        MediaActivity activity = start(new Intent().putExtra("url", "https://example.org/"));
        shadowOf(activity.webView).setCanGoBack(true);

        // When history allows it, back goes back in the web view and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyMediaInputIsIgnored() {
        MediaWebView webView = new MediaWebView(RuntimeEnvironment.getApplication());

        // An empty string and a null URL are both ignored, so nothing is loaded.
        webView.loadMediaData("");
        webView.loadMediaUrl(null);
        assertNull(shadowOf(webView).getLastLoadData());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        webView.loadMediaUrl("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
    }
}
