/*
 * Reports the end of the hosting WebView screen by sending an empty message to the given listener
 * when onDestroy runs; with a null listener it does nothing.
 */
package com.valtavik.webView.extensions;

import com.valtavik.utils.NativeCallback;

public class CloseListenerExtension extends WebViewExtension {

    private final NativeCallback.Listener listener;

    public CloseListenerExtension(NativeCallback.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onMessageReceived("");
        }
    }
}
