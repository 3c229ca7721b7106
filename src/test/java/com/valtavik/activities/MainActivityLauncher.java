/*
 * The start command (README), kept out of the test run: it does only the host's part, building
 * and setting up the Unity activity under Robolectric, then prints what it shows.
 */
package com.valtavik.activities;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MainActivity up: " + activity.getComponentName().flattenToShortString()
                + ", content " + content.getChildAt(0).getClass().getName()
                + ", UnityPlayer.currentActivity is it: " + (UnityPlayer.currentActivity == activity)
                + ", player focused: " + content.getChildAt(0).isFocused());
    }
}
