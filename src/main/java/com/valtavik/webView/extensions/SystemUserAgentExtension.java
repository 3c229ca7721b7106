/*
 * Replaces the WebView's default user agent with the system HTTP agent from the http.agent
 * property once the activity has created its WebView.
 */
package com.valtavik.webView.extensions;

import com.valtavik.activities.WebViewActivity;

public class SystemUserAgentExtension extends WebViewExtension {

    @Override
    public void onCreated(WebViewActivity activity) {
        activity.getWebView().getSettings().setUserAgentString(System.getProperty("http.agent"));
    }
}
