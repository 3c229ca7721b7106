/*
 * Reports recognizer events to Unity through SpeechKitManager: the start of speech, the best
 * match, or a failure named after the SpeechRecognizer error code. A failure that another try can
 * mend (no match, no speech) starts listening again while retryCount is under maxRetries.
 */
package com.valtavik.service;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.valtavik.utils.Log;

import java.util.ArrayList;

class SpeechRecognitionListener implements RecognitionListener {

    @Override
    public void onReadyForSpeech(Bundle params) {
        // Marks listening once the recognizer is ready; onEndOfSpeech, onError and onResults clear
        // it again.
        SpeechKitManager.isListening = true;
    }

    @Override
    public void onBeginningOfSpeech() {
        // Unity is told when the user starts speaking, not when listening starts.
        SpeechKitManager.invokeBeginRecording();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        SpeechKitManager.isListening = false;
    }

    @Override
    public void onError(int error) {
        SpeechKitManager.isListening = false;
        Log.d("[SpeechKit] error " + errorName(error) + ", retry " + SpeechKitManager.retryCount);
        // Only a missed or absent utterance is worth another try; every other code, such as a
        // network or server error, goes straight to Unity.
        boolean retryable = error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
        // With maxRetries 2, errors seen at retryCount 0 and 1 restart listening and the third is
        // reported; the stop and cancel tasks set retryCount to maxRetries, so onError never
        // restarts a session they ended.
        if (retryable && SpeechKitManager.retryCount < SpeechKitManager.maxRetries) {
            SpeechKitManager.retryCount++;
            SpeechKitManager.isListening = true;
            // Uses the same intent as a fresh start, on the same recognizer, without asking for
            // the permission again.
            SpeechKitManager.recognizer.startListening(RecognizerStartTask.createIntent());
        } else {
            SpeechKitManager.invokeFailedRecognize(errorName(error));
        }
    }

    @Override
    public void onResults(Bundle results) {
        SpeechKitManager.isListening = false;
        // Retries are counted per session, and a result closes it.
        SpeechKitManager.retryCount = 0;
        // Matches come best first.
        ArrayList<String> matches = results != null
                ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        // A null bundle or an empty match list is reported as ERROR_NO_MATCH but, unlike in
        // onError, never retried.
        if (matches == null || matches.isEmpty()) {
            SpeechKitManager.invokeFailedRecognize(errorName(SpeechRecognizer.ERROR_NO_MATCH));
        } else {
            SpeechKitManager.invokeSuccessRecognize(matches.get(0));
        }
    }

    /**
     * Partial results are ignored; Unity only gets the final best match from onResults.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Maps the listed SpeechRecognizer codes to their constant names; any other code, such as 42,
     * becomes "ERROR_42".
     */
    private static String errorName(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "ERROR_NETWORK_TIMEOUT";
            case SpeechRecognizer.ERROR_NETWORK:
                return "ERROR_NETWORK";
            case SpeechRecognizer.ERROR_AUDIO:
                return "ERROR_AUDIO";
            case SpeechRecognizer.ERROR_SERVER:
                return "ERROR_SERVER";
            case SpeechRecognizer.ERROR_CLIENT:
                return "ERROR_CLIENT";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "ERROR_SPEECH_TIMEOUT";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "ERROR_NO_MATCH";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "ERROR_RECOGNIZER_BUSY";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "ERROR_INSUFFICIENT_PERMISSIONS";
            default:
                return "ERROR_" + error;
        }
    }
}
