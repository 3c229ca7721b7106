/*
 * Keeps a window in immersive full-screen mode: set hides the status and navigation bars on the
 * window's decor view, initFor re-applies that whenever the bars come back, and
 * onWindowFocusChanged re-applies it when the window regains focus.
 */
package com.valtavik.service;

import android.view.View;
import android.view.Window;

public class ImmersiveModeProvider {

    /**
     * Gives the window to manage; a Dialog satisfies it with its own getWindow().
     */
    public interface Getter {
        Window getWindow();
    }

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void initFor(final Getter getter) {
        Window window = getter.getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bars were shown again (FULLSCREEN cleared): hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    set(getter);
                }
            }
        });
    }

    public static void set(Getter getter) {
        Window window = getter.getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    public static void onWindowFocusChanged(Getter getter, boolean hasFocus) {
        if (hasFocus) {
            set(getter);
        }
    }
}
