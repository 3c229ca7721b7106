/*
 * Asks MainActivity's PermissionManager for the microphone, passes the answer to
 * SpeechKitManager.onPermissionResult and, when granted, starts free-form listening. createIntent
 * builds the recognizer intent, also used by the listener when it retries.
 */
package com.valtavik.service;

import android.content.Intent;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;
import com.valtavik.utils.Log;
import com.valtavik.utils.PermissionManager;

class RecognizerStartTask implements Runnable {

    /**
     * PermissionManager.PermissionType id of RECORD_AUDIO.
     */
    private static final int MICROPHONE = 0;

    static Intent createIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) UnityPlayer.currentActivity;
        // The answer comes at once when the permission is already held, otherwise after the
        // system dialog, through MainActivity's onRequestPermissionsResult.
        activity.getPermissionManager().requestPermission(MICROPHONE, new PermissionManager.PermissionListener() {
            @Override
            public void onSuccess(boolean granted) {
                SpeechKitManager.onPermissionResult(granted);
                if (granted) {
                    startListening();
                }
            }
        });
    }

    private static void startListening() {
        if (SpeechKitManager.recognizer == null) {
            Log.e("[SpeechKit] start before init: no recognizer");
            SpeechKitManager.invokeFailedRecognize("ERROR_NOT_INITIALIZED");
            return;
        }
        // Each start is a new session with its own retries.
        SpeechKitManager.retryCount = 0;
        SpeechKitManager.isListening = true;
        SpeechKitManager.recognizer.startListening(createIntent());
    }
}
