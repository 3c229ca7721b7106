/*
 * ImageView of the crop screen: the photo starts fitted inside the view and centred; one finger
 * pans it and two fingers zoom it (from the fitted size up to MAX_ZOOM times that). The image is
 * kept centred along a side shorter than the view and covering the view along a longer one.
 * GetCropArea gives the part of the image the view shows, as fractions of the image's size.
 */
package com.valtavik.imageSelector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	/** A rectangle as fractions 0..1 of the image's width (x, w) and height (y, h). */
	public static class ImgRect {
		public float x, y, w, h;

		public ImgRect(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float fitScale = 1f;
	private boolean dragging = false;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float[] values = new float[9];
				matrix.getValues(values);
				float current = values[Matrix.MSCALE_X];
				float wanted = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, current * detector.getScaleFactor()));
				matrix.postScale(wanted / current, wanted / current, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_MOVE && dragging && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			applyMatrix();
		}

		// A drag runs only while one finger is down; after a second finger it starts again from
		// wherever the remaining finger is, so the image does not jump.
		dragging = event.getPointerCount() == 1 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	/** The part of the image inside the view; the whole image when there is no image or size yet. */
	public ImgRect GetCropArea() {
		Drawable d = getDrawable();
		Matrix inverse = new Matrix();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0 || !matrix.invert(inverse)) {
			return new ImgRect(0, 0, 1, 1);
		}

		int iw = d.getIntrinsicWidth();
		int ih = d.getIntrinsicHeight();
		RectF shown = new RectF(0, 0, getWidth(), getHeight());
		inverse.mapRect(shown);

		// Rounded to whole image pixels, so a fitted image gives exactly 0, 0, 1, 1.
		Rect r = new Rect();
		shown.round(r);
		if (!r.intersect(0, 0, iw, ih)) {
			return new ImgRect(0, 0, 1, 1);
		}

		return new ImgRect((float) r.left / iw, (float) r.top / ih, (float) r.width() / iw, (float) r.height() / ih);
	}

	private void fit() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}

		fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		applyMatrix();
	}

	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}

		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	/** Move along one side that centres an image shorter than the view, or makes a longer one cover it. */
	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
