/*
 * Finishes HWUtils.saveImageToGallery before Android 10, once the storage permission is answered:
 * the image is copied into the public Pictures/<album> folder and entered into the MediaStore,
 * then success goes to Unity. A refused permission or any failure goes to Unity with its reason.
 */
package com.valtavik.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SaveImageCallback extends PermissionManager.PermissionListener {
    private final String album;
    private final String image;
    private final ContentValues values;
    private final ContentResolver resolver;

    public SaveImageCallback(String album, String image, ContentValues values, ContentResolver resolver) {
        this.album = album;
        this.image = image;
        this.values = values;
        this.resolver = resolver;
    }

    @Override
    public void onSuccess(boolean granted) {
        if (!granted) {
            Log.i("[saveImageToGallery] failed: Permission denied");
            HWUtils.sendSaveImageFailure("Permission denied");
            return;
        }

        File target = null;
        boolean copied = false;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.i("[saveImageToGallery] failed: Can't create " + dir);
                HWUtils.sendSaveImageFailure("Can't create " + dir);
                return;
            }

            target = new File(dir, new File(image).getName());
            Log.i("[saveImageToGallery] saving to " + target.getPath());
            // Opening the target truncates it, so an image already in its place is left as it is.
            if (!target.getCanonicalPath().equals(new File(image).getCanonicalPath())) {
                try (OutputStream out = new FileOutputStream(target)) {
                    HWUtils.copyFileToStream(image, out);
                }
            }
            copied = true;

            values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Log.i("[saveImageToGallery] failed: Can't create uri");
                HWUtils.sendSaveImageFailure("Can't create uri");
                return;
            }

            Log.i("[saveImageToGallery] saved to gallery with uri: " + uri);
            HWUtils.notifySaveImageSuccess();
        } catch (Exception e) {
            Log.i("[saveImageToGallery] failed: " + e.getMessage());
            if (target != null && !copied) {
                // The copy itself failed: drop the partial file.
                target.delete();
            }
            HWUtils.sendSaveImageFailure(e.getMessage());
        }
    }
}
