/*
 * Links page loads to the activity: every page start clears initialized and resets the services,
 * and the first onPageFinished afterwards injects the bridge.
 */
package com.calvinex.dswebview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DSWebViewClient extends WebViewClient {

    protected final DSWebViewActivity activity;
    protected boolean initialized;

    public DSWebViewClient(DSWebViewActivity activity) {

        this.activity = activity;

        initialized = false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

        initialized = false;
        activity.onReset();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The flag keeps the bridge from being injected twice between two page starts.
        if (!initialized) {
            activity.loadJavascriptBridge();
            initialized = true;
        }
    }
}
