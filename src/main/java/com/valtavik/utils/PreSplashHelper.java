/*
 * Loads the "unity_static_splash" drawable, copies its pixels into a direct buffer, and returns
 * width, height and the buffer address from HWUtils as a long array. Each failed step throws an
 * Exception with its own message.
 */
package com.valtavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

public class PreSplashHelper {
    // Holds the last returned buffer, so its native memory stays valid for the address's reader.
    private static ByteBuffer splashBuffer = null;

    public static long[] getSplashBytes() throws Exception {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        final int id = context.getResources().getIdentifier("unity_static_splash", "drawable", context.getPackageName());
        if (id == 0) throw new Exception("resource not found");

        Drawable drawable = context.getResources().getDrawable(id);
        if (drawable == null) throw new Exception("can't get resource Drawable");

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) throw new Exception("bitmap is null");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) throw new Exception("bitmap is too small : " + w + " x " + h);

        // The buffer is sized by getByteCount, so it holds the whole pixel array in the bitmap's
        // own format. A drawable that is not a BitmapDrawable makes the cast above throw
        // ClassCastException.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        bitmap.recycle(); // Don't need anymore, control back to garbage collector.
        splashBuffer = byteBuffer;

        return new long[] { w, h, HWUtils.getDirectBufferAddress(byteBuffer) };
    }
}
