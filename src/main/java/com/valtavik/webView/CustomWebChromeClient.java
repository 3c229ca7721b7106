/*
 * Hosts pop-up windows opened by page script as child CustomWebView instances nested inside the
 * opener WebView, removes them again when the page closes them, and forwards each received page
 * title to an optional listener. onCreateWindow and onCloseWindow work as a pair: a window added
 * to its opener's view tree is detached from that same parent on close.
 */
package com.valtavik.webView;

import android.os.Message;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient {
    private TitleListener titleListener;

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Windows attached by onCreateWindow have their opener WebView as parent, so this check
        // detaches them; a window with any other parent is left in place.
        final ViewParent parentWebView = window.getParent();
        if (parentWebView instanceof WebView) {
            ((WebView) parentWebView).removeView(window);
        }
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        final CustomWebView newWebView = new CustomWebView(view.getContext());
        view.addView(newWebView);
        // The message's obj holds the transport the engine expects. Setting the new view on it and
        // sending the message hands that view back, and returning true reports that the window was
        // created.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Titles received before setTitleListener is called are dropped.
        if (titleListener != null) {
            titleListener.onTitleUpdated(title);
        }
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    public interface TitleListener {
        void onTitleUpdated(String title);
    }
}
