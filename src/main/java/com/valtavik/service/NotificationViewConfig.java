/*
 * Display settings of one notification view, read from a "view" or "big_view" object of the push
 * payload: texts, colours ("#RRGGBB"), sizes, and images downloaded from the URLs given under
 * "icon" and "background_image". NotificationBuilder reads the fields when it fills the bundled
 * custom layouts. A size, width or padding of -1 keeps the layout's own value.
 */
package com.valtavik.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.valtavik.utils.JsonUtils;
import com.valtavik.utils.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationViewConfig {
    private static final int TIMEOUT_MS = 10000;

    public final String title;
    public final String text;
    public final Bitmap icon;
    /** True (the default) leaves the system layout; false uses the bundled custom layout. */
    public final boolean useDefaultView;
    public final boolean titleHidden;
    public final int titleColor;
    public final float titleTextSize;
    public final boolean textHidden;
    public final int textColor;
    public final int maxLines;
    public final float textSize;
    public final int iconMaxWidth;
    public final int iconPadding;
    public final Bitmap backgroundImage;
    /** "left", "center" or anything else for the right. */
    public final String backgroundGravity;
    public final int backgroundColor;

    /**
     * A null view gives the defaults: empty texts, no images, the default view.
     */
    NotificationViewConfig(JSONObject view) {
        if (view == null) {
            view = new JSONObject();
        }
        title = JsonUtils.getString(view, "title", "");
        text = JsonUtils.getString(view, "text", "");
        icon = loadBitmap(JsonUtils.getString(view, "icon", ""));
        useDefaultView = view.optBoolean("use_default_view", true);
        titleHidden = view.optBoolean("title_hidden", false);
        titleColor = parseColor(JsonUtils.getString(view, "title_color", ""), Color.BLACK);
        titleTextSize = (float) view.optDouble("title_text_size", -1);
        textHidden = view.optBoolean("text_hidden", false);
        textColor = parseColor(JsonUtils.getString(view, "text_color", ""), Color.DKGRAY);
        maxLines = JsonUtils.getInt(view, "max_lines", -1);
        textSize = (float) view.optDouble("text_size", -1);
        iconMaxWidth = JsonUtils.getInt(view, "icon_max_width", -1);
        iconPadding = JsonUtils.getInt(view, "icon_padding", -1);
        backgroundImage = loadBitmap(JsonUtils.getString(view, "background_image", ""));
        backgroundGravity = JsonUtils.getString(view, "background_gravity", null);
        backgroundColor = parseColor(JsonUtils.getString(view, "background_color", ""), Color.WHITE);
    }

    private static int parseColor(String value, int defaultColor) {
        if (TextUtils.isEmpty(value)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.w("[NotificationViewConfig] bad colour " + value);
            return defaultColor;
        }
    }

    /**
     * Downloads and decodes the image; an empty URL or any failure gives null.
     */
    private static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("[NotificationViewConfig] image " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.e("[NotificationViewConfig] failed to load image " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
