/*
 * The in-app web page. Unity calls open with a URL and the extensions it built; the screen shows
 * the URL in a CustomWebView and lets the extensions claim URLs, hear page starts, and learn when
 * the view is created and when the screen ends.
 */
package com.valtavik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.unity3d.player.UnityPlayer;
import com.valtavik.utils.Log;
import com.valtavik.webView.CustomWebView;
import com.valtavik.webView.CustomWebViewClient;
import com.valtavik.webView.extensions.WebViewExtension;

public class WebViewActivity extends Activity {

    private static final String EXTRA_URL = "url";

    /**
     * Extensions of the latest open call; an intent cannot carry them, so the new screen takes
     * them from here.
     */
    private static WebViewExtension[] openExtensions = new WebViewExtension[0];

    private WebViewExtension[] extensions;
    private CustomWebView webView;

    public static void open(String url, WebViewExtension[] extensions) {
        openExtensions = extensions != null ? extensions : new WebViewExtension[0];
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = openExtensions;

        webView = new CustomWebView(this);
        CustomWebViewClient client = new CustomWebViewClient();
        // The first extension that claims a URL stops the view from loading it.
        client.setOverrideUrlListener(new CustomWebViewClient.OverrideUrlListener() {
            @Override
            public boolean shouldOverride(String url) {
                for (WebViewExtension extension : extensions) {
                    if (extension.shouldOverrideUrlLoading(url)) {
                        return true;
                    }
                }
                return false;
            }
        });
        client.setPageStartedListener(new CustomWebViewClient.PageStartedListener() {
            @Override
            public void onPageStarted(String url) {
                for (WebViewExtension extension : extensions) {
                    extension.onPageStarted(url);
                }
            }
        });
        // Replaces the view's plain client. JavaScript, pop-up windows and the
        // CustomWebChromeClient that hosts them are set by CustomWebView itself.
        webView.setWebViewClient(client);
        setContentView(webView);

        for (WebViewExtension extension : extensions) {
            extension.onCreated(this);
        }

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            Log.e("[WebViewActivity] No URL to open");
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        for (WebViewExtension extension : extensions) {
            extension.onDestroy();
        }
        // Drop the extensions once their screen is gone, unless a newer open replaced them.
        if (isFinishing() && openExtensions == extensions) {
            openExtensions = new WebViewExtension[0];
        }
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.destroy();
        super.onDestroy();
    }
}
