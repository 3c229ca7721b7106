/*
 * Static helpers that decode images from files or content URIs at a reduced size, correct their
 * rotation, shrink or crop them, and save them as JPEG. Decoding reads the stream twice through a
 * StreamSource: once for bounds only, then again with a power-of-two sample size from
 * calculateSampleSize. For file paths, rotation comes from the file's EXIF tag. For URIs it comes
 * from the media store's orientation column, with an EXIF fallback through the data column.
 * cropKosher scales a crop rectangle onto pixel bounds and decodes only that region.
 */
package com.valtavik.imageSelector;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.valtavik.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageUtils {
	public static class InvalidBitmapException extends IOException {}
	/**
	 * Must return a new stream on every call, because loadBitmap consumes one stream for the
	 * bounds pass and another for the real decode.
	 */
	interface StreamSource {
		InputStream create() throws FileNotFoundException;
	}

	private static Bitmap loadBitmap(StreamSource decoder, int width, int height) throws IOException, FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: no pixels are allocated; only outWidth and outHeight are filled.
		options.inJustDecodeBounds = true;
		try (InputStream bounds = decoder.create()) {
			BitmapFactory.decodeStream(bounds, null, options);
		}

		// check that the image bounds could be read
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new InvalidBitmapException();
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// The sample size is computed against the requested width and height; -1 for both keeps
		// the full size.
		decodeOptions.inSampleSize = calculateSampleSize(options, width, height);
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try (InputStream pixels = decoder.create()) {
			return BitmapFactory.decodeStream(pixels, null, decodeOptions);
		}
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees; flipped or transposed orientations,
	 * undefined tags and missing tags all give 0.
	 */
	private static int getExifRotation(String sourceFile) throws IOException {
		ExifInterface exif = new ExifInterface(sourceFile);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:     return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:    return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:    return 270;
			case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL:
			default:                                      return 0;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static int getOrientationFromMediaStore(Context context, Uri uri) throws NullPointerException {
		String[] projection = { MediaStore.Images.Media.ORIENTATION };
		// Takes the part after the first colon of the document id, for example "image:42" gives
		// "42", and looks that row up by _ID among external images; an id without a colon throws,
		// which getImageOrientation catches.
		String id = DocumentsContract.getDocumentId(uri).split(":")[1];
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
		int orientation = 0;
		// No matching row leaves the orientation at 0.
		if (cursor.moveToFirst()) {
			orientation = cursor.getInt(0);
		}
		cursor.close();
		return orientation;
	}

	/**
	 * Reads a file path from the URI's data column and takes the EXIF angle of that file; no row,
	 * or a null or empty path, gives 0.
	 */
	private static int getOrientationFromDataColumn(Context context, Uri uri) throws NullPointerException, IOException {
		String[] projections = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projections, null, null, null);
		String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}

		cursor.close();
		if (path == null || path.isEmpty()) {
			return 0;
		}

		return getExifRotation(path);
	}

	private static int getImageOrientation(Context context, Uri uri) throws IOException {
		// Null means nothing was found yet. The media store is tried on API 19 and up, and the
		// data column is tried only when that lookup threw or was skipped. If both fail, the
		// result is 0.
		Integer orientation = null;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				orientation = getOrientationFromMediaStore(context, uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (orientation == null) {
			try {
				orientation = getOrientationFromDataColumn(context, uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.e("Orientation: " + orientation);
		return orientation != null ? orientation : 0;
	}

	public static Bitmap rotateImage(Bitmap bitmap, int orientation) {
		if (orientation != 0) {
			Matrix matrix = new Matrix();

			matrix.postRotate(orientation);

			// Makes a new, filtered, rotated bitmap without recycling the input; an orientation of
			// 0 returns the same object untouched.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			System.gc();
		}

		return bitmap;
	}

	public static Bitmap resizeAndRotateImage(String filename, int width, int height) throws IOException {
		Bitmap bitmap = resizeImageToNearestSize(filename, width, height);
		// Decodes at reduced size first, then turns the result by the file's EXIF angle.
		int orientation = getExifRotation(filename);
		bitmap = rotateImage(bitmap, orientation);
		return bitmap;
	}

	public static Bitmap resizeAndRotateImage(Context context, Uri uri, int width, int height) throws IOException {
		Bitmap bitmap = resizeImageToNearestSize(context, uri, width, height);
		int orientation = getImageOrientation(context, uri);
		bitmap = rotateImage(bitmap, orientation);
		return bitmap;
	}

	public static Bitmap resizeImageToNearestSize(String filename, int width, int height) throws IOException, FileNotFoundException {
		return loadBitmap(new FileStreamSource(filename), width, height);
	}

	public static Bitmap resizeImageToNearestSize(final Context context, final Uri uri, int width, int height) throws IOException, FileNotFoundException {
		return loadBitmap(new UriStreamSource(context, uri), width, height);
	}

	private static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
		int origWidth = options.outWidth;
		int origHeight = options.outHeight;

		// start with no rescaling
		int factor = 1;
		// Halves both sides while either half would still reach its target. For example, 4000x3000
		// with a 1000x1000 target goes to 2000x1500, then 1000x750; next, 500x375 is under both,
		// so the factor is 4.
		if (width != -1 && height != -1) {
			// incrementally increase scaling factor
			while (true) {
				int x = origWidth / 2;
				int y = origHeight / 2;
				// break loop if scaled dimensions would be underrun
				if (x < width && y < height) {
					break;
				}

				origWidth = x;
				origHeight = y;
				factor *= 2;
			}
		}

		// return the calculated rescaling factor
		return factor;
	}

	public static Bitmap shrinkBitmap(String filename, int width, int height) throws IOException {
		try (InputStream imageStream = new FileInputStream(filename)) {
			return shrinkBitmap(imageStream, width, height);
		}

	}

	/**
	 * Decodes at full size and then scales down to fit inside width by height, keeping aspect
	 * ratio and never enlarging. Unless width*height is positive, the full image is returned; a
	 * failed decode returns null.
	 */
	public static Bitmap shrinkBitmap(InputStream imageStream, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		Bitmap origBitmap = BitmapFactory.decodeStream(imageStream, null, options);

		if (origBitmap == null) {
			return null;
		}

		if (width * height > 0) {
			// calculate shrinkage scale to use
			float scaleX = (float)width / (float)options.outWidth;
			float scaleY = (float)height / (float)options.outHeight;

			// use smallest scale
			float scale = Math.min(scaleX, scaleY);

			// but don't rescale up
			scale = Math.min(scale, 1.0f);

			// get target image dimensions & create scaled bitmap
			int newWidth = (int)((float)options.outWidth * scale);
			int newHeight = (int)((float)options.outHeight * scale);

			Bitmap newBitmap = Bitmap.createScaledBitmap(origBitmap, newWidth, newHeight, false);

			// don't keep the original if we have a new one
			if (newBitmap != origBitmap) {
				origBitmap.recycle();
			}

			origBitmap = newBitmap;
		}

		return origBitmap;
	}

	/**
	 * Same fit-inside scaling as the stream variant, but the input bitmap is never recycled here.
	 */
	public static Bitmap shrinkBitmap(Bitmap bitmap, int width, int height) throws IOException {
		if (width * height > 0) {
			// calculate shrinkage scale to use
			float scaleX = (float)width / (float)bitmap.getWidth();
			float scaleY = (float)height / (float)bitmap.getHeight();

			// use smallest scale
			float scale = Math.min(scaleX, scaleY);

			// but don't rescale up
			scale = Math.min(scale, 1.0f);

			// get target image dimensions & create scaled bitmap
			int newWidth = (int)((float)bitmap.getWidth() * scale);
			int newHeight = (int)((float)bitmap.getHeight() * scale);

			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
		}

		return bitmap;
	}

	public static void saveJPEG(String filename, Bitmap bitmap, int orientation) throws IOException {
		File file = new File(filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Rotation is applied before compressing at JPEG quality 90 into the file.
			bitmap = rotateImage(bitmap, orientation);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		}
	}

	public static Bitmap cropKosher(String filename, TouchImageView.ImgRect r) throws IOException {

		Log.d("[com.kg.peditor] kosher");
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();

		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Only bounds are read here; options, not boundsOptions, carries the ARGB_8888 config into the
		// region decode.
		try (InputStream bounds = new FileInputStream(filename)) {
			BitmapFactory.decodeStream(bounds, null, boundsOptions);
		}
		final int imageWidth = boundsOptions.outWidth;
		final int imageHeight = boundsOptions.outHeight;

		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filename, false);

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// r.x, r.y, r.w and r.h are multiplied by the image size. For example, r.x of 0.1 on a
		// 2000-wide image gives left 200; width and height are clamped so the region ends inside
		// the image.
		int left = (int) (r.x * imageWidth);
		left = Math.max(0, left);

		int top = (int) (r.y * imageHeight);
		top = Math.max(0, top);

		int width = (int) (r.w * imageWidth);
		width = Math.min(imageWidth - left, width);

		int height = (int) (r.h * imageHeight);
		height = Math.min(imageHeight - top, height);

		Bitmap image = decoder.decodeRegion(new Rect(left, top, left + width, top + height), options);
		decoder.recycle();
		System.gc();
		return image;
	}
}
