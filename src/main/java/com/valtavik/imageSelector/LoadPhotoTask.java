/*
 * Saves the picked photo into the chooser's photoFile as JPEG off the UI thread, then lets the
 * chooser lay out the crop screen (or go on to processing); a failed save is reported through
 * sendFailure. Nothing is done once the chooser is finishing (it has already reported).
 */
package com.valtavik.imageSelector;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valtavik.utils.Log;

@SuppressWarnings("deprecation")
final class LoadPhotoTask extends AsyncTask<Bitmap, Void, Boolean> {
	private final PhotoChooser chooser;
	private String error = null;

	LoadPhotoTask(PhotoChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	protected Boolean doInBackground(Bitmap... bitmaps) {
		try {
			ImageUtils.saveJPEG(chooser.photoFile.getAbsolutePath(), bitmaps[0], 0);
			return true;
		} catch (Exception e) {
			Log.e("[LoadPhotoTask.java] cannot save photo: " + e);
			error = String.valueOf(e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (chooser.isFinishing()) {
			return;
		}

		if (saved) {
			chooser.prepareLayout();
		} else {
			chooser.sendFailure("[LoadPhotoTask.java] error: " + error);
		}
	}
}
