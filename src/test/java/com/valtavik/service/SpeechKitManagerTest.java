/*
 * Robolectric tests for SpeechKitManager, a static wrapper over SpeechRecognizer that reports to
 * Unity. start asks for RECORD_AUDIO and reports the answer as 1 or 0. Once granted, it starts a
 * free-form recognizer and relays its callbacks as SpeechKit messages. Some errors restart
 * listening up to maxRetries times, while others, and stop and cancel, end the session. The
 * helpers answer the permission request, raise recognizer errors and idle the main looper so that
 * posted work runs.
 */
package com.valtavik.service;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;

import com.valtavik.UnityMessages;
import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechKitManagerTest {
    private static final String FAILED = "SpeechKit.InvokeFailedRecognize: ";
    private MainActivity activity;
    private List<String> msgs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        msgs = UnityMessages.record();
        // Initialized after MainActivity exists and recording has begun, so every reply is
        // captured.
        SpeechKitManager.init();
    }

    /**
     * Always takes the most recent recognizer, so the helpers keep working if a retry replaces it.
     */
    private ShadowSpeechRecognizer rec() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void startAnswering(boolean grant) {
        SpeechKitManager.start();
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
        }
        // Request code 1 must match the one start uses, and 0 and -1 are the granted and denied
        // codes. The shadow's permission state is set to agree with this answer.
        activity.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[]{grant ? 0 : -1});
        shadowOf(getMainLooper()).idle();
    }

    private void error(int code) {
        rec().triggerOnError(code);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void grantedStartListensAndSendsSpeechAndBestMatch() {
        // Recognition counts as available only when some RecognitionService resolves; none is
        // registered by default.
        assertFalse(SpeechKitManager.isRecognitionAvailable());
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.voice";
        service.serviceInfo.name = "com.example.voice.Service";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), service);
        assertTrue(SpeechKitManager.isRecognitionAvailable());

        startAnswering(true);
        assertTrue(msgs.contains("SpeechKit.InvokePermissionResponseGranted: 1"));
        Intent intent = rec().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertTrue(SpeechKitManager.isListening);

        // The shadow has no trigger for onBeginningOfSpeech, so the listener is read by reflection
        // from its state.
        RecognitionListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(rec(), "getState"), "recognitionListener");
        listener.onBeginningOfSpeech();
        assertTrue(msgs.contains("SpeechKit.InvokeBeginRecording: "));
        Bundle results = new Bundle();
        results.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("best", "other")));
        // Only the first result is sent, and a result ends the session.
        rec().triggerOnResults(results);
        assertTrue(msgs.contains("SpeechKit.InvokeSuccessRecognize: best"));
        assertFalse(SpeechKitManager.isListening);
    }

    @Test
    public void retryableErrorsListenAgainUntilRetriesRunOutOthersFailAtOnce() {
        startAnswering(true);
        // Each ERROR_NO_MATCH within maxRetries restarts listening with a new recognizer intent
        // and sends no failure; the next one fails with the error's name.
        for (int i = 0; i < SpeechKitManager.maxRetries; i++) {
            Intent before = rec().getLastRecognizerIntent();
            error(ERROR_NO_MATCH);
            assertNotSame(before, rec().getLastRecognizerIntent());
        }
        assertFalse(msgs.stream().anyMatch(m -> m.startsWith(FAILED)));
        error(ERROR_NO_MATCH);
        assertTrue(msgs.contains(FAILED + "ERROR_NO_MATCH"));
        assertFalse(SpeechKitManager.isListening);

        // After a new start a timeout is retried without a message, while ERROR_NETWORK fails at
        // once.
        SpeechKitManager.start();
        msgs.clear();
        error(ERROR_SPEECH_TIMEOUT);
        assertTrue(msgs.isEmpty());
        error(ERROR_NETWORK);
        assertEquals(Arrays.asList(FAILED + "ERROR_NETWORK"), msgs);

        msgs.clear();
        // A results bundle with no list is reported as ERROR_NO_MATCH.
        rec().triggerOnResults(new Bundle());
        assertEquals(Arrays.asList(FAILED + "ERROR_NO_MATCH"), msgs);
    }

    @Test
    public void refusedMicrophoneSendsZeroAndStopOrCancelEndTheSession() {
        // A refusal reports 0 and never starts a recognizer.
        startAnswering(false);
        assertTrue(msgs.contains("SpeechKit.InvokePermissionResponseGranted: 0"));
        assertNull(rec().getLastRecognizerIntent());

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // With permission already held, start reports 1 without asking again. stop then sends
        // FinishRecording and ends listening, so a later error fails instead of retrying.
        SpeechKitManager.start();
        assertTrue(msgs.contains("SpeechKit.InvokePermissionResponseGranted: 1"));
        SpeechKitManager.stop();
        assertTrue(msgs.contains("SpeechKit.InvokeFinishRecording: "));
        assertFalse(SpeechKitManager.isListening);
        error(ERROR_NO_MATCH);
        assertTrue(msgs.contains(FAILED + "ERROR_NO_MATCH"));

        SpeechKitManager.start();
        msgs.clear();
        // cancel also sends FinishRecording and ends listening, so even a timeout, which a live
        // session would retry, is reported as a failure.
        SpeechKitManager.cancel();
        assertFalse(SpeechKitManager.isListening);
        error(ERROR_SPEECH_TIMEOUT);
        assertEquals(Arrays.asList("SpeechKit.InvokeFinishRecording: ", FAILED + "ERROR_SPEECH_TIMEOUT"), msgs);
    }
}
