/*
 * Background work of PhotoChooser: the given bitmap, or photoFile decoded when there is none, is
 * shrunk to fit the chooser's width by height and saved as JPEG into photoFile; its path then goes
 * to sendSuccess on the UI thread, and any failure to sendFailure there.
 */
package com.valtavik.imageSelector;

import android.graphics.Bitmap;

import com.valtavik.utils.Log;

final class ProcessPhotoRunnable implements Runnable {
	private final PhotoChooser chooser;
	private final Bitmap bitmap;

	ProcessPhotoRunnable(PhotoChooser chooser, Bitmap bitmap) {
		this.chooser = chooser;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		final String path = chooser.photoFile.getAbsolutePath();

		try {
			Bitmap result;
			if (bitmap != null) {
				result = ImageUtils.shrinkBitmap(bitmap, chooser.width, chooser.height);
			} else {
				result = ImageUtils.shrinkBitmap(path, chooser.width, chooser.height);
			}
			if (result == null) {
				throw new ImageUtils.InvalidBitmapException();
			}

			ImageUtils.saveJPEG(path, result, 0);
			chooser.runOnUiThread(() -> chooser.sendSuccess(path));
		} catch (Exception e) {
			Log.e("[ProcessPhotoRunnable.java] cannot process photo: " + e);
			final String reason = "[ProcessPhotoRunnable.java] error: " + e.getMessage();
			chooser.runOnUiThread(() -> chooser.sendFailure(reason));
		}
	}
}
