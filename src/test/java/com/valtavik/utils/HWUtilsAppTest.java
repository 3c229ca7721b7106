/*
 * Checks HWUtils' read-only facts about the app in a Robolectric MainActivity: installer, store
 * presence, metadata, preferences, resources, prices and locale. appAndStoreFacts first asserts
 * the answers a bare test environment gives. It then adds a store package, an installer, a system
 * flag and a resolver entry through ShadowPackageManager, and asserts that each answer flips.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.valtavik.activities.MainActivity;
import com.valtavik.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HWUtilsAppTest {
    private MainActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
    }

    @Test
    public void appAndStoreFacts() throws Exception {
        String pkg = activity.getPackageName();
        // With no installer set the result is "unknown".
        assertEquals("unknown", HWUtils.getInstallerPackage());
        assertFalse(HWUtils.isSystemApp());
        assertEquals(1, HWUtils.getBundleVersionCode());
        assertEquals(activity.getPackageManager().getPackageInfo(pkg, 0).versionName, AppInfo.getVersion());
        assertFalse(HWUtils.isGooglePlayInstalled());
        assertFalse(HWUtils.areGooglePlayServicesAvailable());
        assertFalse(HWUtils.canOpenUrl("https://example.com"));
        // Metadata lookups return the manifest value; an absent key, and here also the last key,
        // give the default "d".
        assertEquals("local-ppid", HWUtils.getMetadataString("STATISTICS_PPID", "d"));
        assertEquals("com.valtavik.provider", HWUtils.getMetadataString(activity, "PROVIDER_URIS", "d"));
        assertEquals("d", HWUtils.getMetadataString("NO_SUCH_KEY", "d"));
        assertEquals("d", HWUtils.getMetadataString(activity, "com.google.android.gms.version", "d"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), HWUtils.getInternalFilesDir());
        // commit writes synchronously, so reading the same "tag" preferences through the app
        // context right after sees "v".
        HWUtils.getSharedPreferences("tag").edit().putString("k", "v").commit();
        assertEquals("v", activity.getApplicationContext().getSharedPreferences("tag", 0).getString("k", null));
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><ProjectSettings></ProjectSettings>", HWUtils.loadProjectSettings());
        long now = System.currentTimeMillis() / 1000;
        // The timestamp is in seconds, and one second of drift between the two reads is allowed.
        assertTrue(Math.abs(HWUtils.getUnixTimeStamp() - now) <= 1);

        pm.addPackage("com.android.vending");
        activity.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        // Adding FLAG_UPDATED_SYSTEM_APP is enough for isSystemApp to become true.
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.vending";
        // canOpenUrl turns true once some activity resolves a VIEW intent for the URL.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), ri);
        assertEquals("com.android.vending", HWUtils.getInstallerPackage());
        assertTrue(HWUtils.isSystemApp());
        assertTrue(HWUtils.isGooglePlayInstalled());
        assertTrue(HWUtils.canOpenUrl("https://example.com"));
        // The installed list must contain this package and the added one; other entries are
        // allowed.
        assertTrue(Arrays.asList(HWUtils.getInstalledApps()).containsAll(Arrays.asList(pkg, "com.android.vending")));
    }

    @Test
    public void languageAndText() {
        assertEquals("en", HWUtils.getLanguage());
        assertEquals("en-US", HWUtils.getDeviceLanguage());
        // Known string names resolve to text and unknown ones give null in both lookups, while
        // getTextId falls back to R.string.missing_lang.
        assertEquals("Valtavik Casino", HWUtils.getLocalizedString("custom_app_name"));
        assertNull(HWUtils.getLocalizedString("no_such_text"));
        assertEquals("Valtavik Casino", HWUtils.getStringResource("custom_app_name"));
        assertNull(HWUtils.getStringResource("no_such_text"));
        assertEquals(R.string.missing_lang, ExternalResources.getTextId(activity, "no_such_text"));
        assertEquals(R.string.language_id, ExternalResources.getTextId(activity, "language_id"));
        // The price is shown with the currency's symbol, and an unknown four-letter code throws
        // IllegalArgumentException.
        assertEquals("€4.99", HWUtils.formatPrice("EUR", 4.99));
        assertThrows(IllegalArgumentException.class, () -> HWUtils.formatPrice("XYZW", 1));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceLanguageIsTheSystemLocale() {
        assertEquals("fr-FR", HWUtils.getDeviceLanguage());
        assertEquals("en", HWUtils.getLanguage());
    }
}
