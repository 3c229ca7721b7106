/*
 * Watches navigations for URLs that start with a given prefix. On a match it passes the full URL
 * to the listener and finishes the hosting activity. The activity is stored in onCreated, and page
 * starts and override checks both run the same test.
 */
package com.valtavik.webView.extensions;

import android.text.TextUtils;

import com.valtavik.activities.WebViewActivity;
import com.valtavik.utils.NativeCallback;

public class UrlListenerExtension extends WebViewExtension {

    private final String urlPrefix;
    private final NativeCallback.Listener listener;
    private WebViewActivity activity;

    public UrlListenerExtension(String urlPrefix, NativeCallback.Listener listener) {
        this.urlPrefix = urlPrefix;
        this.listener = listener;
    }

    private boolean handleUrl(String url) {
        // A null or empty prefix turns matching off, since every URL would otherwise match.
        if (!TextUtils.isEmpty(urlPrefix) && url.startsWith(urlPrefix)) {
            if (listener != null) {
                listener.onMessageReceived(url);
            }
            // Before onCreated the stored activity is null, so the listener still fires but
            // nothing is finished.
            if (activity != null) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreated(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(String url) {
        // The result is ignored here, so a URL already reported by shouldOverrideUrlLoading can
        // reach the listener a second time.
        handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return handleUrl(url);
    }
}
