/*
 * Creates SpeechKitManager's recognizer for the current Unity activity and attaches the listener
 * that reports to Unity. Runs on the UI thread, as SpeechRecognizer requires.
 */
package com.valtavik.service;

import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

class RecognizerInitTask implements Runnable {

    @Override
    public void run() {
        // A second init replaces the recognizer, so the old one is released first.
        if (SpeechKitManager.recognizer != null) {
            SpeechKitManager.recognizer.destroy();
        }
        SpeechKitManager.recognizer = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity);
        SpeechKitManager.recognizer.setRecognitionListener(new SpeechRecognitionListener());
        SpeechKitManager.isListening = false;
    }
}
