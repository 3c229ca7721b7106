/*
 * Cancels listening; no results follow.
 */
package com.valtavik.service;

class RecognizerCancelTask implements Runnable {

    @Override
    public void run() {
        SpeechKitManager.isListening = false;
        if (SpeechKitManager.recognizer == null) {
            return;
        }
        // Setting retryCount to maxRetries keeps the listener's onError from restarting listening
        // after this cancel.
        SpeechKitManager.retryCount = SpeechKitManager.maxRetries;
        SpeechKitManager.recognizer.cancel();
    }
}
