/*
 * Shows HTML content or a web page in a full-screen MediaWebView built in code. onCreate reads the
 * Intent: a "progress" action turns on the window's progress bar and adds a client that feeds it,
 * and any other action hides the title bar. The "mediaData" extra is then loaded, or failing that
 * the "url" extra. Back presses walk the view's history before closing, and onDestroy detaches and
 * destroys the view.
 */
package com.brarotro.push.media;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brarotro.push.lib.util.Util;

/**
 * This is {@link MediaActivity} implementation used to present media content.
 * Content/url for displaying in {@link WebView} is passed through extras of Intent: "mediaData" (content), "url".
 * To control progress, set action of Intent to "progress".
 */
public class MediaActivity extends Activity {
    /**
     * This is compared with the Intent's action, not an extra; any other action, including null,
     * means no progress bar.
     */
    public static final String START_WITH_PROGRESS = "progress";
    public static final String EXTRA_DATA = "mediaData";
    public static final String EXTRA_URL = "url";

    RelativeLayout relativeLayout;
    MediaWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, so this choice comes
        // first.
        if (isWithProgress(this.getIntent().getAction())) {
            requestWindowFeature(Window.FEATURE_PROGRESS);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // create WebView
        webView = new MediaWebView(this);

        // set WebChromeClient
        if (isWithProgress(this.getIntent().getAction())) {
            // Replaces the plain client set by MediaWebView so load progress reaches the window's
            // progress bar.
            webView.setWebChromeClient(new MediaWebChromeClient());
        }

        // set layout params for WebView
        webView.setLayoutParams(relativeLayoutParams);
        // add WebView to the layout
        relativeLayout.addView(webView);
        // set above layout
        setContentView(relativeLayout, relativeLayoutParams);

        String mediaData = this.getIntent().getStringExtra(EXTRA_DATA);
        String url = this.getIntent().getStringExtra(EXTRA_URL);

        // Inline content wins when both extras are set; TextUtils.isEmpty treats null and ""
        // alike, so a missing extra falls through to the next branch.
        if (!TextUtils.isEmpty(mediaData)) {
            webView.loadMediaData(mediaData);
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            Util.LogWarn("Media content is not provided. Make sure that you've put in Intent's extras mediaData or url.");
        }
    }


    private boolean isWithProgress(String action) {
        return START_WITH_PROGRESS.equals(action);
    }

    private class MediaWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView reports 0 to 100 while Activity.setProgress takes 0 to 10000, so 45 becomes
            // 4500 and 100 becomes 10000, the full bar.
            setProgress(newProgress * 100);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages visited in the view; Back closes the activity only when there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is detached from its parent before destroy, since a WebView should not be
        // destroyed while still attached.
        relativeLayout.removeView(webView);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
    }
}
