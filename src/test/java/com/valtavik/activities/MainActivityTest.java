/*
 * Checks under Robolectric that a set-up MainActivity becomes UnityPlayer's current activity,
 * shows a UnityPlayer as the first child of its content view, and gets focus back through
 * requestFocusToPlayer.
 */
package com.valtavik.activities;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePlayerAndGivesItTheFocusBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player instanceof UnityPlayer);

        // A focusable child inside the player takes the focus first, so the last assertion shows
        // requestFocusToPlayer moved it back.
        View other = new View(activity);
        other.setFocusable(true);
        ((ViewGroup) player).addView(other);
        other.requestFocus();
        activity.requestFocusToPlayer();
        assertTrue(player.isFocused());
    }
}
