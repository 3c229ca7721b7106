/*
 * Renders an emoji string into a square ARGB_8888 bitmap and returns the native address of a
 * direct buffer holding its pixels. init configures an emoji-compat library with a downloadable
 * color-emoji font request and an EmojiInitCallback. Until compatReady is set, canRender reports
 * false and create draws the text with the platform's own fonts.
 */
package com.valtavik.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.valtavik.main.R;
import com.valtavik.utils.HWUtils;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

public class Emoji {
    private static final boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    static boolean compatReady = false;
    private static ByteBuffer lastBuffer = null;

    public static Boolean canRender(String cs) {
        // Without a ready compat library nothing is reported renderable.
        if (!compatReady)
            return false;
        return EmojiCompat.get().hasEmojiGlyph(cs);
    }

    public static long create(String cs, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);
        // Text is drawn black before API 21 and white from API 21 on.
        textPaint.setColor(preLollipop ? Color.BLACK : Color.WHITE);

        CharSequence processed = cs;
        // When compat is ready, the text is first processed by the compat library before layout.
        if (compatReady) {
            processed = EmojiCompat.get().process(cs);
        }


        if (!compatReady && preLollipop) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(cs, 0, cs.length(), bounds);
            if (bounds.width() > 0) {
                // Shrinks the glyphs to fit; with size 64 and text bounds 80 wide by 40 high, the
                // factor is min(1.6, 0.8) = 0.8.
                float shrinkFactor = Math.min(size / (float)bounds.height(), size / (float)bounds.width());
                canvas.scale(shrinkFactor, shrinkFactor);
            }
            canvas.drawText(cs, 0, size, textPaint);
        } else {
            StaticLayout layout = new StaticLayout(processed, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // Fits the layout into the square; before API 21 the height limit is doubled, so only
            // width or twice the size in height constrains the scale.
            float shrinkFactor = Math.min(size / (float)layout.getWidth(), preLollipop ? size * 2 / (float)layout.getHeight() : size / (float)layout.getHeight());
            canvas.scale(shrinkFactor, shrinkFactor);
            // size/32 uses integer division, so size 64 gives 2 pixels and sizes under 32 give 0.
            int padding = size / 32;
            if (preLollipop) {
                canvas.translate(-padding, padding);
            }
            layout.draw(canvas);
            if (preLollipop) {
                canvas.translate(padding, -padding);
            }
        }


        // Four bytes per pixel match ARGB_8888, so the buffer holds exactly the bitmap's pixels.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size * size * 4);

        bitmap.copyPixelsToBuffer(buffer);
        // The bitmap is recycled only after its pixels are copied; the caller keeps only the
        // buffer address, so the buffer stays held here until the next call.
        bitmap.recycle();
        lastBuffer = buffer;
        return HWUtils.getDirectBufferAddress(buffer);
    }

    public static void init(final CompatInitCallbacks callbacks) {
        // Requires a live Unity activity; a null currentActivity makes this call throw.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        EmojiCompat.Config compatConfig = new FontRequestEmojiCompatConfig(context, new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs
        ));
        compatConfig.setReplaceAll(preLollipop);
        compatConfig.registerInitCallback(new EmojiInitCallback(callbacks));

        EmojiCompat.init(compatConfig);
    }

    public interface CompatInitCallbacks {
        void onInitialized();

        void onFailed();
    }
}
