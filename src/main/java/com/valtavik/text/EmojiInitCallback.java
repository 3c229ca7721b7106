/*
 * Hears the end of EmojiCompat's initialization that Emoji.init starts. On success it marks
 * emoji compat as ready, so Emoji draws through it, and tells the game's callbacks; on failure it
 * only tells them.
 */
package com.valtavik.text;

import androidx.emoji2.text.EmojiCompat;

import com.valtavik.utils.Log;

public class EmojiInitCallback extends EmojiCompat.InitCallback {
    private final Emoji.CompatInitCallbacks callbacks;

    public EmojiInitCallback(Emoji.CompatInitCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onInitialized() {
        Log.d("[Emoji] EmojiCompat initialized");
        Emoji.compatReady = true;
        if (callbacks != null) {
            callbacks.onInitialized();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        Log.e("[Emoji] EmojiCompat failed to initialize: " + throwable);
        if (callbacks != null) {
            callbacks.onFailed();
        }
    }
}
