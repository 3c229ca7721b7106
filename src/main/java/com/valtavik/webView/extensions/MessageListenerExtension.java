/*
 * Lets page JavaScript send strings to native code. On creation it registers a bridge object under
 * the given interface name, and the bridge's shareData method passes each message on to the
 * listener.
 */
package com.valtavik.webView.extensions;

import android.webkit.JavascriptInterface;

import com.valtavik.activities.WebViewActivity;
import com.valtavik.utils.NativeCallback;

public class MessageListenerExtension extends WebViewExtension {

    private final String interfaceName;
    private final NativeCallback.Listener listener;

    public MessageListenerExtension(String interfaceName, NativeCallback.Listener listener) {
        this.interfaceName = interfaceName;
        this.listener = listener;
    }

    @Override
    public void onCreated(WebViewActivity activity) {
        // Script calls the object as interfaceName.shareData(message); it becomes visible from the
        // next page load.
        activity.getWebView().addJavascriptInterface(new ShareDataBridge(), interfaceName);
    }

    private class ShareDataBridge {
        @JavascriptInterface
        public void shareData(String message) {
            if (listener != null) {
                listener.onMessageReceived(message);
            }
        }
    }
}
