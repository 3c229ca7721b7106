/*
 * Robolectric tests for HWUtils login info, which is stored through the app's own content provider
 * and read back across a list of provider authorities. setUp registers CasinoContentProvider under
 * the app's authority, and OtherApp under a second authority that stands in for another app.
 * OtherApp answers every query with whatever cursor the test puts in OtherApp.rows. When several
 * authorities hold a row, the tests expect the newest date to win. Every cursor handed out is
 * expected to be closed after reading.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTokenTest {
    // another app's provider; also a MediaStore as before Android 10
    public static class OtherApp extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance from the class, so the test can
         * only reach it through class state; null means the other app reports nothing.
         */
        static Cursor rows;
        static ContentValues inserted;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { inserted = v; return Uri.withAppendedPath(u, "1"); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final String[] ours = {"com.valtavik.provider"};
    /**
     * Another app first, then an authority with no provider, then ours; reads over this list must
     * skip the missing authority without failing.
     */
    private final String[] all = {"com.other.provider", "no.such.provider", "com.valtavik.provider"};

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.setupContentProvider(CasinoContentProvider.class, ours[0]);
        Robolectric.setupContentProvider(OtherApp.class, all[0]);
        // Reset so a cursor from one test never answers queries in the next.
        OtherApp.rows = null;
    }

    /**
     * One-row cursor whose values line up with the given columns.
     */
    private static Cursor row(String[] columns, Object... values) {
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(values);
        return c;
    }

    @Test
    public void loginTokenGoesThroughTheProvider() {
        assertEquals(ours[0], HWUtils.getMetadataString("PROVIDER_URIS", null));
        // Nothing is stored yet and OtherApp returns a null cursor, so the whole list yields null.
        assertNull(HWUtils.getLastLoginToken(all));
        HWUtils.setLastLoginInfo("tok", "google", "magic");
        assertEquals("tok", HWUtils.getLastLoginToken(ours));
        assertEquals("google", HWUtils.getLastLoginType(ours));
        assertEquals("magic", HWUtils.getLastMagic(ours));

        ContentResolver resolver = Robolectric.buildActivity(MainActivity.class).get().getContentResolver();
        assertEquals("vnd.android.cursor.item/vnd.com.valtavik.provider.logintoken", resolver.getType(HWUtils.URI));
        // A path other than the login-token one yields no cursor.
        assertNull(resolver.query(Uri.parse("content://com.valtavik.provider/other"), null, null, null, null));
    }

    @Test
    public void newestTimestampWinsAcrossProviders() {
        HWUtils.setLastLoginInfo("ours", "t", "m");
        String[] cols = {"token", "type", "date", "magic"};
        // A date of 1 is older than the row just saved, so our token wins.
        OtherApp.rows = row(cols, "old", "t", 1L, "m");
        assertEquals("ours", HWUtils.getLastLoginToken(all));
        assertTrue(OtherApp.rows.isClosed());
        // A date 100 seconds ahead beats ours, and type and magic must come from that same row.
        OtherApp.rows = row(cols, "new", "fb", System.currentTimeMillis() + 100000, "m2");
        assertEquals("new", HWUtils.getLastLoginToken(all));
        assertTrue(OtherApp.rows.isClosed());
        assertEquals("fb", HWUtils.getLastLoginType(all));
        assertEquals("m2", HWUtils.getLastMagic(all));

        // A row without a date column loses to ours in either order, is still used when it is the
        // only one, and then has no magic.
        OtherApp.rows = row(new String[] {"token", "type"}, "legacy", "t");
        assertEquals("ours", HWUtils.getLastLoginToken(all));
        assertEquals("ours", HWUtils.getLastLoginToken(new String[] {ours[0], all[0]}));
        assertEquals("legacy", HWUtils.getLastLoginToken(new String[] {all[0]}));
        assertNull(HWUtils.getLastMagic(new String[] {all[0]}));
    }
}
