/*
 * A WebView that configures itself the same way on every constructor path: JavaScript and plugins
 * on, file access allowed but not from file URLs, wide viewport with pinch zoom but no on-screen
 * zoom buttons, and default chrome and view clients. Callers then load inline HTML through
 * loadMediaData or an address through loadMediaUrl. Each of these logs a warning and loads nothing
 * on null or empty input.
 */
package com.brarotro.push.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarotro.push.lib.util.Util;

import java.nio.charset.StandardCharsets;

public class MediaWebView extends WebView {

    public MediaWebView(Context context) {
        super(context);
        setupMediaWebView();
    }

    public MediaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMediaWebView();
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMediaWebView();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    protected void setupMediaWebView() {
        WebSettings settings = getSettings();
        // Content access and hiding the zoom buttons need Honeycomb or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setAllowContentAccess(true);
            settings.setDisplayZoomControls(false);
        }

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Pages loaded from file URLs may not read other files or other origins; these setters
        // exist only from Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Wide viewport plus overview mode first fits the page to the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        // A WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient());
    }

    public void loadMediaData(String mediaData) {
        if (TextUtils.isEmpty(mediaData)) {
            Util.LogWarn("Provided media content is null or empty. Unable to load it into the MediaWebView.");
        } else {
            // The HTML is sent as base64 of its UTF-8 bytes so characters such as '#' or '%' are
            // not read as URL syntax; for example "hi" becomes "aGk" without padding.
            loadData(Base64.encodeToString(mediaData.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        }
    }

    public void loadMediaUrl(String mediaUrl) {
        if (TextUtils.isEmpty(mediaUrl)) {
            Util.LogWarn("Provided media url is null or empty. Unable to load it into the MediaWebView.");
        } else {
            loadUrl(mediaUrl);
        }
    }
}
