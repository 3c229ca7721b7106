/*
 * Shows the chooser's photoFile in its TouchImageView, decoded near the view's size (full size
 * while the view has no size yet); a photo that cannot be decoded is reported through sendFailure.
 */
package com.valtavik.imageSelector;

import android.graphics.Bitmap;

import com.valtavik.utils.Log;

final class ShowPhotoRunnable implements Runnable {
	private final PhotoChooser chooser;

	ShowPhotoRunnable(PhotoChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public void run() {
		if (chooser.isFinishing()) {
			return;
		}

		TouchImageView view = chooser.getImageView();
		boolean sized = view.getWidth() > 0 && view.getHeight() > 0;

		try {
			Bitmap bitmap = ImageUtils.resizeImageToNearestSize(chooser.photoFile.getAbsolutePath(),
				sized ? view.getWidth() : -1, sized ? view.getHeight() : -1);
			if (bitmap == null) {
				throw new ImageUtils.InvalidBitmapException();
			}
			view.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e("[ShowPhotoRunnable.java] cannot show photo: " + e);
			chooser.sendFailure("[ShowPhotoRunnable.java] error: " + e.getMessage());
		}
	}
}
