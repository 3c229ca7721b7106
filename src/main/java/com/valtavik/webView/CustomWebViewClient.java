package com.valtavik.webView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtavik.utils.Log;

import java.net.URISyntaxException;

public class CustomWebViewClient extends WebViewClient {

    /**
     * A true result from shouldOverride cancels the load in the WebView before any intent
     * handling.
     */
    private OverrideUrlListener overrideUrlListener;
    private PageStartedListener pageStartedListener;

    // Opens "intent://" links in a matching app, the browser fallback URL or the store page.
    private boolean handleIntentUrl(WebView view, String url) {
        // Stays false when the URL is not an intent link or cannot be parsed, so the caller lets
        // the WebView carry on.
        boolean result = false;
        if (url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing component and selector means only activities
                    // that accept browsable intents can match, not an explicit target named in the
                    // link.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Loading stops before any launch, so the WebView does not try to load the
                    // intent URL itself.
                    view.stopLoading();
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        // The browser_fallback_url extra comes from the intent URI; when it is
                        // present it is opened through a chooser instead of the store, which is
                        // opened only for a link that names a package.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                            context.startActivity(Intent.createChooser(intent, null));
                        } else if (intent.getPackage() != null) {
                            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            context.startActivity(Intent.createChooser(intent, null));
                        }
                    }
                    // True once the link is handled here, so the WebView does not also handle
                    // it.
                    result = true;
                }
            } catch (URISyntaxException e) {
                Log.e("[CustomWebViewClient] Can't resolve \"intent://\". Exception: " + e);
            }
        }
        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (pageStartedListener != null) {
            pageStartedListener.onPageStarted(url);
        }
    }

    public void setOverrideUrlListener(OverrideUrlListener overrideUrlListener) {
        this.overrideUrlListener = overrideUrlListener;
    }

    public void setPageStartedListener(PageStartedListener pageStartedListener) {
        this.pageStartedListener = pageStartedListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request URL is turned into a string so the same string checks as the older overload
        // apply.
        String url = request.getUrl().toString();
        if (overrideUrlListener != null && overrideUrlListener.shouldOverride(url)) {
            return true;
        }
        if (handleIntentUrl(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (overrideUrlListener != null && overrideUrlListener.shouldOverride(url)) {
            return true;
        }
        if (handleIntentUrl(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    public interface OverrideUrlListener {
        boolean shouldOverride(String url);
    }

    public interface PageStartedListener {
        /**
         * Called from onPageStarted with the URL of each page as it begins loading.
         */
        void onPageStarted(String url);
    }
}
