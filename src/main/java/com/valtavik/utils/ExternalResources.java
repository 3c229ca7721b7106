/*
 * Resolves string resources by name at run time within the app's own package.
 */
package com.valtavik.utils;

import android.content.Context;
import android.content.res.Resources;

import com.valtavik.main.R;
import com.unity3d.player.UnityPlayer;

public class ExternalResources {
    public static int getTextId(Context context, String id) {
        Resources res = context.getResources();
        int textId = res.getIdentifier(id, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name; here a placeholder text id is used instead,
        // while getString below returns null.
        if (textId == 0) {
            textId = R.string.missing_lang;
        }

        return textId;
    }

    public static String getString(String key) {
        // Needs a current Unity activity to reach the resources and package name.
        Resources res = UnityPlayer.currentActivity.getResources();
        int resId = res.getIdentifier(key, "string", UnityPlayer.currentActivity.getPackageName());

        if(resId == 0) {
            return null;
        }

        return UnityPlayer.currentActivity.getResources().getString(resId);
    }
}
