/*
 * Stops listening; the recognizer still delivers the results of what it heard so far.
 */
package com.valtavik.service;

class RecognizerStopTask implements Runnable {

    @Override
    public void run() {
        SpeechKitManager.isListening = false;
        if (SpeechKitManager.recognizer == null) {
            return;
        }
        // A session stopped by the caller is not restarted by the listener's retries.
        SpeechKitManager.retryCount = SpeechKitManager.maxRetries;
        SpeechKitManager.recognizer.stopListening();
    }
}
