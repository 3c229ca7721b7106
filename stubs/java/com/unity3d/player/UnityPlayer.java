/*
 * Stand-in for Unity's player (the engine is not rebuilt here). Like Unity's, it is the view the
 * Unity activity shows, its constructor makes that activity currentActivity, and
 * UnitySendMessage delivers a message to a game object; here it prints one line per message so a
 * run shows what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[Unity] " + gameObject + "." + method + ": " + message);
    }
}
