/*
 * Checks the HWUtils and Utils helpers that read hardware and display state under Robolectric:
 * memory, CPU, DPI, GL extensions, build properties, root detection, disk space, window size,
 * cutout insets, text sizes, splash pixels and output volume. Each test builds a MainActivity,
 * then changes the shadowed service, display metric or system property it needs before calling the
 * helper. splashPixels reuses EmojiTest.directMemoryAfterGc to show the returned pixel buffer
 * stays alive.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.ViewRootImpl;

import com.valtavik.activities.MainActivity;
import com.valtavik.text.EmojiTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HWUtilsDeviceTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void deviceFacts() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 123456789L;
        mem.lowMemory = true;
        // The shadowed ActivityManager returns this MemoryInfo, so available memory and the
        // low-memory flag come straight from it.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mem);

        assertTrue(HWUtils.getBogoMips() > 0);
        assertTrue(HWUtils.getMaxCpuFreq() > 0);
        // Total RAM is only required to exceed 1 GiB (1L << 30).
        assertTrue(HWUtils.readTotalRam() > 1L << 30);
        assertEquals(123456789L, HWUtils.getAvailableMemory());
        assertTrue(HWUtils.isLowMemory());
        assertEquals(160f, HWUtils.getDPI(), 0.01f);
        assertArrayEquals(new int[4], HWUtils.getScreenSafeAreaInsets());
        // glExtensions is set directly as a space-separated list; a name matches only when it is
        // listed, and GL_OES_c is not.
        GLUtils.glExtensions = "GL_OES_a GL_EXT_b";
        assertTrue(HWUtils.getGLExtSupport("GL_EXT_b"));
        assertFalse(HWUtils.getGLExtSupport("GL_OES_c"));
        // The sdk property and sdk_level in the full device JSON both read 35 in this setup.
        assertEquals("35", HWUtils.getBuildProp(activity, "ro.build.version.sdk"));
        assertFalse(HWUtils.isDeviceRooted());

        JSONObject info = new JSONObject(HWUtils.getFullDeviceInfo());
        assertEquals(35, info.getInt("sdk_level"));
        assertEquals("en", info.getString("language"));
        assertFalse(info.getBoolean("rooted"));
        assertEquals(HWUtils.getWindowSize()[0], info.getJSONArray("window_size").getInt(0));
        // Once test-keys is among the build tags, isDeviceRooted turns true.
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(HWUtils.isDeviceRooted());
    }

    @Test
    public void freeDiskSpaceClimbsToAnExistingFolder() throws Exception {
        File files = activity.getFilesDir();
        File file = new File(files, "a.bin");
        assertTrue(file.createNewFile());
        long free = files.getFreeSpace();
        // A path under folders that don't exist yet climbs to the nearest existing one, files, and
        // an existing file uses its folder. Both results must be within 1 GiB of files' own free
        // space, since free space can change between reads.
        for (String p : new String[] {files + "/x/y/new.bin", file.getPath()}) {
            long got = HWUtils.getFreeDiskSpace(p);
            assertTrue(got > 0 && Math.abs(got - free) < 1L << 30);
        }
        // A bare name with no folder, or null, gives Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, HWUtils.getFreeDiskSpace("bare-name"));
        assertEquals(Long.MAX_VALUE, HWUtils.getFreeDiskSpace(null));
    }

    @Test
    public void windowSizeGivesHeightFirstInPortraitOnly() {
        int w = activity.getWindow().getDecorView().getWidth();
        int h = activity.getWindow().getDecorView().getHeight();
        assertTrue(h > w && w > 0);
        // Portrait gives {height, width} and landscape gives {width, height}, so in both cases the
        // larger side comes first.
        assertArrayEquals(new int[] {h, w}, HWUtils.getWindowSize());

        // +land adds the landscape qualifier, and the activity is rebuilt to pick it up.
        RuntimeEnvironment.setQualifiers("+land");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        w = activity.getWindow().getDecorView().getWidth();
        h = activity.getWindow().getDecorView().getHeight();
        assertTrue(w > h);
        assertArrayEquals(new int[] {w, h}, HWUtils.getWindowSize());
    }

    @Test
    public void cutoutInsetsKeepTheirSizeAtNativeResolutionInPortrait() {
        // 360 × 780 dp at xxhdpi, a 3x density, is 1080 × 2340 px; the cutout below is an 80 px
        // band at the top.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-port-xxhdpi");
        ViewRootImpl root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        // The 80 px cutout comes back in the third element unscaled, not divided by the density,
        // and the other elements are 0.
        assertArrayEquals(new int[] {0, 0, 80, 0}, HWUtils.getScreenSafeAreaInsets());
    }

    @Test
    public void textSizeUsesLcdDensityOrRoundsDpiUpToABucket() {
        // A negative size comes back unchanged.
        assertEquals(-3f, Utils.convertTextSize(activity, -3f), 0f);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        m.xdpi = 403;
        m.ydpi = 409;
        // The DPI is the mean of xdpi and ydpi: (403 + 409) / 2 = 406.
        assertEquals(406f, HWUtils.getDPI(), 0.01f);
        ShadowSystemProperties.override("ro.sf.lcd_density", "");
        // With an empty lcd_density, 406 DPI rounds up to 420, and 20 × 420 / 160 = 52.5; at 700
        // DPI the result 87.5 equals 20 × 700 / 160, so 700 is used as is.
        assertEquals(52.5f, Utils.convertTextSize(activity, 20f), 0.001f);
        m.xdpi = m.ydpi = 700;
        assertEquals(87.5f, Utils.convertTextSize(activity, 20f), 0.001f);
        // A set lcd_density of 320 takes precedence over the measured DPI: 20 × 320 / 160 = 40.
        ShadowSystemProperties.override("ro.sf.lcd_density", "320");
        assertEquals(40f, Utils.convertTextSize(activity, 20f), 0.001f);
        m.density = 3f;
        // convertDpToPx multiplies by density: 10 × 3 = 30.
        assertEquals(30f, Utils.convertDpToPx(activity, 10f), 0.001f);
    }

    @Test
    public void splashPixels() throws Exception {
        long held = EmojiTest.directMemoryAfterGc();
        // The array holds the width, the height, then a nonzero pixel address; direct memory
        // growing by at least 16384 bytes shows the buffer is still held.
        long[] splash = PreSplashHelper.getSplashBytes();
        assertTrue(EmojiTest.directMemoryAfterGc() - held >= 64 * 64 * 4);
        assertEquals(64, splash[0]);
        assertEquals(64, splash[1]);
        assertNotEquals(0, splash[2]);
    }

    @Test
    public void outputVolumeAndItsChanges() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        DeviceInfo deviceInfo = new DeviceInfo();
        // The volume is the music stream level over its maximum, with max / 3 taken as an integer
        // first; for a maximum of 15 that is 5 / 15 ≈ 0.333.
        assertEquals((float) (max / 3) / max, deviceInfo.getOutputVolume(), 0.0001f);

        // -5 can't be a volume fraction, so any callback overwrites it.
        float[] heard = {-5f};
        deviceInfo.setCallbacks(v -> heard[0] = v);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // A change notice on the speaker music-volume settings URI makes DeviceInfo report the new
        // level, here 1.0.
        activity.getContentResolver().notifyChange(Uri.withAppendedPath(Settings.System.CONTENT_URI, "volume_music_speaker"), null);
        assertEquals(1f, heard[0], 0.0001f);
    }
}
