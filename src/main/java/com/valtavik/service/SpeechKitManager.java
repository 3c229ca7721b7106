/*
 * Bridges Android speech recognition to the Unity "SpeechKit" object. The public methods post
 * recognizer tasks to the UI thread, and the invoke methods send begin, finish, result, failure
 * and permission events back as Unity messages.
 */
package com.valtavik.service;

import android.content.Context;
import android.speech.SpeechRecognizer;

import com.valtavik.utils.HWUtils;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

public class SpeechKitManager {

    static SpeechRecognizer recognizer;
    static Boolean isListening = false;

    static int retryCount = 0;
    static int maxRetries = 5;

    /**
     * Unity hears that recording finished before the cancel task runs, because the task is only
     * queued on the UI thread.
     */
    public static void cancel() {
        invokeFinishRecording();
        UnityPlayer.currentActivity.runOnUiThread(new RecognizerCancelTask());
    }

    static void invokeBeginRecording(){
        Log.d("xxx 3begin3 recording");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeBeginRecording", "");
    }

    private static void invokeFinishRecording(){
        Log.d("xxx 3begin 3invokeFinishRecording");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeFinishRecording", "");
    }

    /**
     * All recognizer work, including init, is posted to the current activity's UI thread.
     */
    public static void init() {
        UnityPlayer.currentActivity.runOnUiThread(new RecognizerInitTask());
    }

    public static boolean isRecognitionAvailable(){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public static void start() {
        UnityPlayer.currentActivity.runOnUiThread(new RecognizerStartTask());
    }

    /**
     * Same order as cancel: the finish event is sent first, and then the stop task is queued.
     */
    public static void stop() {
        invokeFinishRecording();
        UnityPlayer.currentActivity.runOnUiThread(new RecognizerStopTask());
    }

    static void invokeFailedRecognize(String info){
        Log.d("xxx 3begin invokeFailedRecognize");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeFailedRecognize", info);
    }

    static void invokeSuccessRecognize(String info){
        Log.d("xxx 3begin 3invokeSuccessRecognize");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeSuccessRecognize", info);
    }

    static void onPermissionResult(boolean granted){
        invokePermissionResponse(granted);
    }

    private static void invokePermissionResponse(boolean result){
        Log.d("xxx 3begin invokePermissionResponseGranted");
        // The permission result travels as the string "1" when granted and "0" otherwise.
        HWUtils.UnitySendMessage("SpeechKit", "InvokePermissionResponseGranted", result ? "1" :  "0");
    }



}
