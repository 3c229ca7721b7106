/*
 * Checks Emoji: create returns the raw address of RGBA pixels, which are read here through Unsafe,
 * and init with no font provider reports failure. directMemoryAfterGc measures the direct-buffer
 * memory that survives garbage collection, and HWUtilsDeviceTest reuses it.
 */
package com.valtavik.text;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valtavik.activities.MainActivity;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void createGivesTheAddressOfTheDrawnPixels() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        // The baseline is taken before create, so the difference counts only the buffer that
        // create keeps alive.
        long held = directMemoryAfterGc();
        long a = Emoji.create("W", 64);
        // the caller reads the pixels later, after collections have run
        assertTrue(directMemoryAfterGc() - held >= 64 * 64 * 4);
        int white = 0, clear = 0;
        // Walks all 4096 pixels, reading their bytes in R, G, B, A order; & 255 turns each signed
        // byte into 0–255.
        for (long p = a; p < a + 64 * 64 * 4; p += 4) {
            int r = u.getByte(p) & 255, g = u.getByte(p + 1) & 255, b = u.getByte(p + 2) & 255, al = u.getByte(p + 3) & 255;
            if (al == 255 && r == 255 && g == 255 && b == 255) white++;
            if (al == 0) clear++;
        }
        // The glyph must draw some opaque white pixels and leave much of the square fully
        // transparent.
        assertTrue(white > 100);
        assertTrue(clear > 1000);
    }

    /** Native memory of the live direct buffers, once collections have freed the ones nothing holds. */
    public static long directMemoryAfterGc() throws InterruptedException {
        // System.gc is only a request, so it is repeated with short pauses to give unreachable
        // buffers a chance to be freed before memory is read.
        for (int i = 0; i < 10; i++) {
            System.gc();
            Thread.sleep(20);
        }
        return ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream()
                .filter(pool -> pool.getName().equals("direct")).findFirst().get().getMemoryUsed();
    }

    @Test
    public void initWithoutAFontProviderFailsAndNothingRenders() throws Exception {
        // Before init, canRender is false.
        assertFalse(Emoji.canRender("\uD83D\uDE00"));
        List<String> calls = new CopyOnWriteArrayList<>();
        Emoji.init(new Emoji.CompatInitCallbacks() {
            public void onInitialized() {
                calls.add("ready");
            }

            public void onFailed() {
                calls.add("failed");
            }
        });
        // Up to 500 rounds of 10 ms, idling the main looper so a callback posted there can run;
        // the loop stops at the first callback.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one callback, onFailed, arrives, and canRender stays false afterwards.
        assertEquals(List.of("failed"), calls);
        assertFalse(Emoji.canRender("\uD83D\uDE00"));
    }
}
