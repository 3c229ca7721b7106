/*
 * Device identifiers for the statistics events: the Android ID, the build serial where readable,
 * an app-made UUID kept in PlayerPrefs, and the Google advertising id as an MD5 hash. initialize
 * reads them once; the advertising id is fetched on a background thread because Google Play
 * services must not be asked from the main thread, and reads "" until it arrives or when it fails.
 */
package com.valtavik.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public final class UDID {
    private static final String UUID_KEY = "UDID_UUID";

    private static boolean initialized = false;
    private static volatile String androidId = "";
    private static volatile String serial = "";
    private static volatile String uuid = "";
    private static volatile String encryptedGoogleAID = "";

    /**
     * Called for every event: only the first call with a context does any work.
     */
    public static synchronized void initialize(Context context) {
        if (initialized || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        androidId = readAndroidId(appContext);
        serial = readSerial();
        uuid = readUUID(appContext);
        initialized = true;

        Thread fetcher = new Thread(() -> fetchGoogleAID(appContext), "UDID-GoogleAID");
        fetcher.setDaemon(true);
        fetcher.start();
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getSerial() {
        return serial;
    }

    public static String getUUID() {
        return uuid;
    }

    public static String getEncryptedGoogleAID() {
        return encryptedGoogleAID;
    }

    private static String readAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            Log.e("[UDID] failed to read Android ID: " + e.getMessage());
            return "";
        }
    }

    /**
     * From Android 8 the serial needs READ_PHONE_STATE (from Android 10 a privileged app), so a
     * refusal gives Build.UNKNOWN ("unknown").
     */
    @SuppressWarnings("deprecation")
    private static String readSerial() {
        try {
            String value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            return value != null ? value : Build.UNKNOWN;
        } catch (Exception e) {
            return Build.UNKNOWN;
        }
    }

    private static String readUUID(Context context) {
        String stored = PlayerPrefs.getString(context, UUID_KEY, null);
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        String created = UUID.randomUUID().toString();
        PlayerPrefs.putString(context, UUID_KEY, created);
        return created;
    }

    private static void fetchGoogleAID(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String id = info != null ? info.getId() : null;
            if (!TextUtils.isEmpty(id)) {
                encryptedGoogleAID = HashGenerator.makeMD5Hash(id);
            }
        } catch (Exception e) {
            Log.w("[UDID] advertising id unavailable: " + e);
        }
    }
}
