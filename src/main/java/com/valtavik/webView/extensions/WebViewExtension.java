/*
 * Base class for pluggable WebView behaviour. Every hook is a no-op by default, and
 * shouldOverrideUrlLoading returns false so a load goes on unless a subclass claims the URL.
 */
package com.valtavik.webView.extensions;

import com.valtavik.activities.WebViewActivity;

public abstract class WebViewExtension {

    public void onCreated(WebViewActivity activity) {

    }

    public void onPageStarted(String url) {

    }

    public void onDestroy() {

    }

    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    }
}
