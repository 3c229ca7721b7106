/*
 * Callback type that Unity implements (through a proxy) to receive messages from the plug-in, such
 * as the web page extensions' URLs, bridge messages and close notices.
 */
package com.valtavik.utils;

public class NativeCallback {
    public interface Listener {
        void onMessageReceived(String message);
    }
}
