/*
 * Converts font sizes and dp values to pixels. convertTextSize prefers the "ro.sf.lcd_density"
 * build property read through HWUtils. Otherwise it rounds the mean of the display's x and y dpi
 * up to the next listed density bucket.
 */
package com.valtavik.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Utils {

    /**
     * Ascending order, so the first bucket not below the measured density is the round-up target.
     * Densities above 640 pass through unrounded.
     */
    private static final int DENSITY_BUCKETS[] = {
            120, // 0.75x ldpi
            160, // 1.00x mdpi
            240, // 1.50x hdpi
            260, // pseudo xhdpi
            280, // pseudo xhdpi
            300, // pseudo xhdpi
            320, // 2.00x xhdpi
            340, // pseudo xxhdpi
            360, // pseudo xxhdpi
            400, // pseudo xxhdpi
            420, // pseudo xxhdpi
            480, // 3.00x xxhdpi
            560, // pseudo xxxhdpi
            640, // 4.00x xxxhdpi
    };

    public static float convertTextSize(Context context, float fontSize) {
        // Zero or negative sizes are returned unchanged.
        if (fontSize <= 0) {
            return fontSize;
        }
        // 1. Get LCD density from the build properties
        Float density = null;
        final String densityStr = HWUtils.getBuildProp(context, "ro.sf.lcd_density");
        if (densityStr != null && !densityStr.isEmpty()) {
            try {
                // A non-numeric value is printed and leaves density null, which sends it to the
                // fallback.
                density = (float) Integer.parseInt(densityStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fallback
        if (density == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics == null) return fontSize;
            // For example, xdpi 403 and ydpi 409 average 406, which rounds up to 420. A size of 20
            // then becomes 20 * 420 / 160 = 52.5 px.
            density = (metrics.xdpi + metrics.ydpi) * 0.5f;
            for (int i : DENSITY_BUCKETS) {
                if (density <= i) {
                    density = (float) i;
                    break;
                }
            }
        }

        // 2. Convert font size
        return fontSize * density / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Uses the display metrics density, unlike convertTextSize, which never uses the build
     * property here.
     */
    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
