/*
 * Starts MainActivity under Robolectric, takes the WebView with id 100, prints the URL it last
 * loaded, then reads that URL back as an app asset and prints the page's title.
 */
package com.callerel;

import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, and prints what it shows:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(100);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Cordova loaded: " + url);

        String asset = url.substring("file:///android_asset/".length());
        try (InputStream page = activity.getAssets().open(asset)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            // (?s) lets . cross line breaks; if the page has no title element, nothing matches and
            // the whole page is printed.
            System.out.println("Page title: " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        }
    }
}
