/*
 * The WebView of the in-app page and of each pop-up window that page opens. Every instance fills
 * its parent, runs JavaScript, may open pop-ups, keeps navigations inside itself
 * (CustomWebViewClient) and hosts and closes its own pop-ups (CustomWebChromeClient).
 */
package com.valtavik.webView;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
        // A pop-up added to its opener by CustomWebChromeClient covers it.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        setWebViewClient(new CustomWebViewClient());
        // window.close() in a pop-up reaches the pop-up's own chrome client, which detaches it.
        setWebChromeClient(new CustomWebChromeClient());
    }
}
