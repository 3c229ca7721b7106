/*
 * Robolectric tests for PhotoChooser, from the static call Unity makes to the message Unity gets
 * back, plus two image helpers tested directly. takePhoto and choosePhoto start the chooser from
 * MainActivity; the chooser then starts the camera or the gallery picker. A returned image is
 * saved to photoFile, optionally cropped in a TouchImageView, and its path is reported through
 * UnityMessages, which record() captures. Helpers draw two-colour bitmaps, serve a picked image
 * through the content resolver, synthesize multi-touch gestures and wait for background work.
 * ImageUtils.resizeImageToNearestSize and PhotoChooser.shrinkImage are also checked on files
 * written to the cache folder.
 */
package com.valtavik.imageSelector;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;

import com.valtavik.UnityMessages;
import com.valtavik.activities.MainActivity;
import com.valtavik.main.R;

import java.io.*;
import java.time.Duration;
import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PhotoChooserTest {
	/**
	 * Reply prefixes: a success carries the saved path after the prefix, and a cancel carries
	 * nothing.
	 */
	static final String OK = "PhotoPickerAndroid.OnSuccess: ", CANCEL = "PhotoPickerAndroid.OnCancel: ";
	MainActivity main;
	List<String> msgs;
	ActivityController<PhotoChooser> ctl;
	/**
	 * Running event time; each synthetic touch is 20 ms after the last, so gestures see increasing
	 * times.
	 */
	long t;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the first test's folders in a static cache; each test has new ones.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is private and static, so it is made accessible and read with a null instance.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Recording starts after MainActivity exists, and each test gets an empty list.
		msgs = UnityMessages.record();
	}

	/**
	 * Left half red, right half blue, so the colour of a crop shows which side of the image was
	 * kept.
	 */
	static Bitmap pic(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		c.drawRect(w / 2, 0, w, h, p);
		return b;
	}

	byte[] png(Bitmap b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/**
	 * Writes the bitmap as PNG into a fresh temp file in the cache folder and returns its path.
	 */
	String file(Bitmap b) throws IOException {
		File f = File.createTempFile("src", ".png", main.getCacheDir());
		try (OutputStream o = new FileOutputStream(f)) {
			o.write(png(b));
		}
		return f.getPath();
	}

	/**
	 * Keeps the controller in ctl for later calls, and returns the picker request the chooser
	 * started during setup.
	 */
	IntentForResult open(Intent fromUnity) {
		ctl = Robolectric.buildActivity(PhotoChooser.class, fromUnity).setup();
		return shadowOf(ctl.get()).getNextStartedActivityForResult();
	}

	/**
	 * size is passed as both the maximum width and height. A null bitmap leaves the picker
	 * unanswered, so the caller can cancel it or drop it. Otherwise the PNG is served at a fixed
	 * content URI and returned as RESULT_OK.
	 */
	IntentForResult gallery(String name, int size, boolean edit, Bitmap b) {
		PhotoChooser.choosePhoto(name, size, size, edit, null);
		IntentForResult picker = open(shadowOf(main).getNextStartedActivity());
		Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		if (b != null) {
			Uri uri = Uri.parse("content://media/external/images/media/7");
			byte[] bytes = png(b);
			shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
			shadowOf(ctl.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		return picker;
	}

	/**
	 * Up to 1000 rounds of advancing the main looper 10 ms and sleeping 5 ms, for work that runs
	 * on another thread and posts back. The final assert turns a timeout into a failure.
	 */
	void until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Waits for the first reply and expects exactly one: OnSuccess with photoFile's path, with the
	 * chooser finishing. It then decodes the saved file.
	 */
	Bitmap result() throws Exception {
		until(() -> !msgs.isEmpty());
		String path = ctl.get().photoFile.getAbsolutePath();
		assertEquals(List.of(OK + path), msgs);
		assertTrue(ctl.get().isFinishing());
		byte[] b = java.nio.file.Files.readAllBytes(new File(path).toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * One event with a pointer per x value, all at the same y and ids 0, 1, …; the down time is 0
	 * and only the event time advances.
	 */
	void touch(View v, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xs[i];
			pc[i].y = y;
			pc[i].pressure = pc[i].size = 1;
		}
		t += 20;
		v.dispatchTouchEvent(obtain(0, t, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void cameraPhotoComesBackResizedWithItsPath() throws Exception {
		// Camera permission is granted first; without it the chooser asks for permissions instead
		// of opening the camera.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		PhotoChooser.takePhoto("cam", 100, 50, false, null);
		IntentForResult fromUnity = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PhotoChooser.REQUEST_FROM_UNITY, fromUnity.requestCode);
		IntentForResult picker = open(fromUnity.intent);
		// The chooser reached from Unity's request code then starts the camera with its own
		// request code.
		assertEquals(PhotoChooser.REQUEST_TAKE_PHOTO, picker.requestCode);
		Intent capture = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write through the app's FileProvider, to a file named after the
		// call's name with .jpg added.
		assertEquals("com.valtavik.main.ImageCacheProvider", out.getAuthority());
		assertEquals("cam.jpg", out.getLastPathSegment());
		// Stands in for the camera by writing a 400x200 JPEG into photoFile; the reply is resized
		// to 100x50, the same 2:1 shape.
		try (OutputStream o = new FileOutputStream(ctl.get().photoFile)) {
			pic(400, 200).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(ctl.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
		Bitmap b = result();
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
	}

	@Test
	public void galleryImageIsSavedAndItsPathSent() throws Exception {
		// Size 0 asks for no resize, so the 30x20 image comes back unchanged.
		gallery("gal", 0, false, pic(30, 20));
		Bitmap b = result();
		assertEquals(30, b.getWidth());
		assertEquals(20, b.getHeight());
	}

	@Test
	public void okCropsToTheAreaShown() throws Exception {
		// with no size asked, the crop is still what comes back
		for (int size : new int[] {1000, 0}) {
			msgs.clear();
			// Run once with a limit of 1000, which is larger than the crop, and once with no
			// limit; both must return the same 100x100 crop.
			gallery("edit" + size, size, true, pic(200, 100));
			PhotoChooser pc = ctl.get();
			TouchImageView v = pc.getImageView();
			// The image is loaded off the main thread, so wait until it is set and the view is
			// laid out; by then the splash is hidden.
			until(() -> v.getDrawable() != null && v.getWidth() > 0);
			assertEquals(View.GONE, pc.findViewById(R.id.barber_splash).getVisibility());
			float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
			// Two-finger pinch around the centre: the fingers start 200 px apart and end 480 px
			// apart, zooming in. The crop area, in fractions of the image, becomes the middle half
			// of its width at full height.
			touch(v, ACTION_DOWN, cy, cx - 100);
			touch(v, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), cy, cx - 100, cx + 100);
			touch(v, ACTION_MOVE, cy, cx - 120, cx + 120);
			touch(v, ACTION_MOVE, cy, cx - 240, cx + 240);
			touch(v, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), cy, cx - 240, cx + 240);
			touch(v, ACTION_UP, cy, cx - 240);
			TouchImageView.ImgRect a = v.GetCropArea();
			assertArrayEquals(new float[] {.25f, 0, .5f, 1}, new float[] {a.x, a.y, a.w, a.h}, .001f);
			// A one-finger drag 990 px to the right pans toward the left edge. x stops at 0 and
			// the size stays, so the crop is the red left half.
			touch(v, ACTION_DOWN, cy, 10);
			touch(v, ACTION_MOVE, cy, 1000);
			touch(v, ACTION_UP, cy, 1000);
			a = v.GetCropArea();
			assertArrayEquals(new float[] {0, 0, .5f, 1}, new float[] {a.x, a.y, a.w, a.h}, .001f);
			((ViewGroup) pc.findViewById(R.id.barber_buttons_layout)).getChildAt(0).performClick();
			// The first button in the button row is OK. The left half of the 200x100 image is
			// 100x100, and the pixel at (90, 50) is red, which confirms the left side was kept.
			Bitmap b = result();
			assertEquals(100, b.getWidth());
			assertEquals(100, b.getHeight());
			assertTrue(Color.red(b.getPixel(90, 50)) > 200 && Color.blue(b.getPixel(90, 50)) < 50);
		}
	}

	@Test
	public void cancelButtonCancelledPickerAndLeavingSendOnCancelOnce() {
		// Three ways to cancel: the second button, the picker returning RESULT_CANCELED, and
		// finishing with no result. Each sends one OnCancel, and destroying after the button press
		// sends no second one.
		gallery("c1", 0, false, null);
		((ViewGroup) ctl.get().findViewById(R.id.barber_buttons_layout)).getChildAt(1).performClick();
		assertTrue(ctl.get().isFinishing());
		ctl.pause().stop().destroy();
		IntentForResult picker = gallery("c2", 0, false, null);
		shadowOf(ctl.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		gallery("c3", 0, false, null);
		ctl.get().finish();
		ctl.pause().stop().destroy();
		assertEquals(List.of(CANCEL, CANCEL, CANCEL), msgs);
	}

	@Test
	public void missingExtrasAndRefusedCameraSendOnFail() {
		// An intent without extras fails at once and finishes the chooser, giving the first
		// OnFail.
		open(new Intent(main, PhotoChooser.class));
		assertTrue(ctl.get().isFinishing());
		// Camera permission is not granted here, so the chooser asks for it; a denied answer gives
		// the second OnFail.
		PhotoChooser.takePhoto("deny", 10, 10, false, null);
		IntentForResult asked = open(shadowOf(main).getNextStartedActivity());
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
		assertEquals(PhotoChooser.REQUEST_PERMISSIONS, asked.requestCode);
		ctl.get().onRequestPermissionsResult(PhotoChooser.REQUEST_PERMISSIONS,
			new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(List.of("PhotoPickerAndroid.OnFail: [PhotoChooser.java] extras is null",
			"PhotoPickerAndroid.OnFail: [PhotoChooser.java] not enough permissions"), msgs);
	}

	@Test
	public void sampleSizeIsThePowerOfTwoWhileEitherHalfReachesTheTarget() throws Exception {
		String f = file(pic(512, 384));
		// Each row holds the target width, target height and expected width for a 512x384 image.
		// -1 targets keep full size. Otherwise the sample doubles while half the width or half the
		// height, divided by the sample, still reaches its target. For 10x1000, width halves 256,
		// 128, 64, 32 and 16 all reach 10, so the sample is 32 and 512/32 = 16.
		int[][] asked = {{-1, -1, 512}, {129, 128, 256}, {128, 128, 128}, {10, 1000, 16}};
		for (int[] a : asked) {
			Bitmap b = ImageUtils.resizeImageToNearestSize(f, a[0], a[1]);
			assertEquals(a[2], b.getWidth());
			// The height is always three quarters of the width, so the 4:3 shape is kept.
			assertEquals(a[2] * 3 / 4, b.getHeight());
		}
	}

	@Test
	public void shrinkImageGivesJpegWithinTheAskedSize() throws Exception {
		// Scattered coloured pixels on a 400x400 image, so the JPEG size depends on the quality
		// passed.
		Bitmap g = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 400; i++)
			g.setPixel(i, i * 7 % 400, Color.rgb(i % 256, 255 - i % 256, i * 3 % 256));
		String f = file(g);
		// The bytes start with the JPEG marker. A square image fitted within 100x50 comes out
		// 50x50, and quality 0.1 gives fewer bytes than 1.
		byte[] hi = PhotoChooser.shrinkImage(f, 100, 50, 1f);
		assertEquals((byte) 0xFF, hi[0]);
		assertEquals((byte) 0xD8, hi[1]);
		Bitmap b = BitmapFactory.decodeByteArray(hi, 0, hi.length);
		assertEquals(50, b.getWidth());
		assertEquals(50, b.getHeight());
		assertTrue(PhotoChooser.shrinkImage(f, 100, 50, .1f).length < hi.length);
		// An image already within the bound is not enlarged, and a missing file gives null.
		hi = PhotoChooser.shrinkImage(file(pic(60, 40)), 100, 100, 1f);
		b = BitmapFactory.decodeByteArray(hi, 0, hi.length);
		assertEquals(60, b.getWidth());
		assertNull(PhotoChooser.shrinkImage(f + ".none", 100, 100, 1f));
	}
}
