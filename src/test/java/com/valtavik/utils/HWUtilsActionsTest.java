/*
 * Drives HWUtils actions that reach outside the app inside a Robolectric MainActivity: the share
 * chooser, settings screens, update install, clipboard, link dialog and gallery saves. Each is
 * checked through the intents it started, Android shadows, and the messages UnityMessages.record
 * collects. setUp clears FileProvider's cache, builds the activity, starts recording and writes a
 * five-byte shot.png into internal files for the tests that take a file path. Results that arrive
 * later, such as a chooser pick or a permission answer, show up as "Class.Method: argument"
 * messages.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.valtavik.UnityMessages;
import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HWUtilsActionsTest {
    private MainActivity activity;
    private ShadowActivity shadow;
    private List<String> msgs;
    private File image;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first test's folders in a static cache; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it before it is cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        msgs = UnityMessages.record();
        image = new File(activity.getFilesDir(), "shot.png");
        // Five known bytes let later checks compare both the size 5 and the exact content.
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
    }

    @Test
    public void shareLinkAndTheReceiverReport() throws Exception {
        HWUtils.shareLink("https://l.ink", "Play with me");
        // The chooser is started for result with ACTIVITY_CHOOSER_REQUEST, and the real send
        // intent travels in its EXTRA_INTENT.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(HWUtils.ACTIVITY_CHOOSER_REQUEST, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Text comes first, then the link, joined by one space.
        assertEquals("Play with me https://l.ink", send.getStringExtra(Intent.EXTRA_TEXT));
        IntentSender sender = started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chooser's result IntentSender with EXTRA_CHOSEN_COMPONENT acts as the user's
        // pick. Once the looper runs, the receiver reports that component's package name.
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat.app", "Share")), null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("HWUtils.InvokeShareActivityResult: com.chat.app"), msgs);

        // An empty link with null text still shares, and the text extra becomes the string "null";
        // a null link starts nothing at all.
        HWUtils.shareLink("", null);
        send = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("null", send.getStringExtra(Intent.EXTRA_TEXT));
        HWUtils.shareLink(null, "t");
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void systemScreens() throws Exception {
        HWUtils.openApplicationsListInSettings();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadow.getNextStartedActivity().getAction());

        activity.getPermissionManager().openPermissionAppSettings();
        Intent details = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen targets this package through a package: URI and carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Uri.parse("package:com.valtavik.main"), details.getData());
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The install intent's URI uses the ImageCacheProvider authority and grants read
        // permission on it.
        HWUtils.startUpdate(image.getAbsolutePath());
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.valtavik.main.ImageCacheProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying that URI shows the provider exposes the file's name and its five-byte size.
        try (Cursor c = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A path outside the provider's folders is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> HWUtils.startUpdate("/etc/hosts"));
    }

    @Test
    public void clipboardAndLinkDialog() {
        HWUtils.copyToClipboard("promo-42");
        int[] clicked = {0};
        HWUtils.showLinkifyDialog("Read the rules", "Rules", "https://rules.example", (d, which) -> clicked[0] = which);
        // Runs anything these calls posted to the main looper before the checks below.
        ShadowLooper.idleMainLooper();

        assertEquals("promo-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rules", shadowOf(dialog).getTitle().toString());
        CharSequence text = ((TextView) shadowOf(dialog).getView()).getText();
        // The message and the link sit on separate lines, and the link part carries a URLSpan with
        // the same URL.
        assertEquals("Read the rules\nhttps://rules.example", text.toString());
        URLSpan[] links = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://rules.example", links[0].getURL());
        // The click must reach the listener with which equal to BUTTON_POSITIVE, so clicked moves
        // off 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void saveImageToGallery() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri inserted = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Captures the bytes written to the URI that the first image insert returns, row "1".
        shadowOf(activity.getContentResolver()).registerOutputStream(inserted, out);
        HWUtils.saveImageToGallery(image.getAbsolutePath());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The insert puts the file under an app-named folder in Pictures and keeps its file name.
        assertEquals("Pictures/Valtavik Casino", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("shot.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out.toByteArray());

        // A missing file gives the Failed message containing its path, which comes after the
        // Success message of the first save.
        HWUtils.saveImageToGallery(new File(activity.getFilesDir(), "gone.png").getPath());
        assertEquals("HWUtils.InvokeSaveImageToPhotoAlbumSuccess: ", msgs.get(0));
        assertTrue(msgs.get(1).startsWith("HWUtils.InvokeSaveImageToPhotoAlbumFailed: ") && msgs.get(1).contains("gone.png"));
    }

    @Test
    public void saveImageBeforeQThroughThePermission() {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Requests write-storage permission with a SaveImageCallback that copies image into an
        // "Album" folder; the same runnable is used for both the denied and the granted case.
        Runnable save = () -> activity.getPermissionManager().requestPermission(write[0],
                new SaveImageCallback("Album", image.getPath(), new ContentValues(), activity.getContentResolver()));
        save.run();
        // Request code 1 with a denied result makes the callback report "Permission denied".
        activity.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("HWUtils.InvokeSaveImageToPhotoAlbumFailed: Permission denied"), msgs);

        shadowOf(activity.getApplication()).grantPermissions(write);
        // Registers LoginTokenTest's stub MediaStore provider so the row inserted after the copy
        // is kept in its inserted values.
        Robolectric.setupContentProvider(LoginTokenTest.OtherApp.class, MediaStore.AUTHORITY);
        msgs.clear();
        save.run();
        assertEquals(List.of("HWUtils.InvokeSaveImageToPhotoAlbumSuccess: "), msgs);
        // With permission granted the file is copied to Pictures/Album/shot.png in public storage,
        // and that absolute path is what goes into the DATA column.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album/shot.png");
        assertEquals(5, copy.length());
        assertEquals(copy.getAbsolutePath(), LoginTokenTest.OtherApp.inserted.getAsString(MediaStore.Images.Media.DATA));
    }
}
