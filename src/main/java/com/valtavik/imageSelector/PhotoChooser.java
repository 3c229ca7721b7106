/*
 * Activity that lets Unity get a photo from the camera or the gallery, optionally lets the user
 * crop it, and reports the result back. choosePhoto and takePhoto start it with extras, which
 * onCreate reads into fields along with a target file in a photos cache folder. startPicker then
 * launches the camera, writing into that file through a FileProvider URI, or opens a content
 * chooser. onActivityResult decodes the returned image at up to 4096 pixels and hands it to
 * LoadPhotoTask. prepareLayout either shows the crop view or goes straight to processBitmap, and
 * results reach the PhotoPickerAndroid Unity object through sendSuccess, sendFailure or
 * sendCancel.
 */
package com.valtavik.imageSelector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valtavik.main.R;
import com.valtavik.utils.HWUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class PhotoChooser extends Activity {
	/**
	 * Codes 1 and 2 tag this activity's own picker requests, 4 is the code used when Unity's
	 * activity starts this one, and 5 tags the camera permission request.
	 */
	public static final int REQUEST_CHOOSE_PHOTO = 1;
	public static final int REQUEST_TAKE_PHOTO = 2;
	public static final int REQUEST_FROM_UNITY = 4;
	public static final int REQUEST_PERMISSIONS = 5;

	/**
	 * finished is set by every send method and keeps the buttons and onDestroy from reporting
	 * again. processing keeps onDestroy from reporting a cancel while background work runs.
	 */
	private boolean finished = false;
	private boolean processing = false;
	private boolean useCamera = false;
	private boolean editing = false;
	View actualView;
	RelativeLayout rootLayout;
	private LinearLayout buttonsLayout;
	private View splashView;
	private String scheme = null;

	/**
	 * photoFile is where the camera writes and what cropPhoto reads. width and height are the
	 * requested output size; a product of zero or less keeps the full size, and without a crop
	 * it skips background processing.
	 */
	File photoFile = null;
	int width = 0;
	int height = 0;

	public static void choosePhoto(String name, int width, int height, boolean editing, String scheme) {
		Intent intent = new Intent(UnityPlayer.currentActivity, PhotoChooser.class);
		intent.putExtra("use_camera", false);
		intent.putExtra("name", name);
		intent.putExtra("scheme", scheme);
		intent.putExtra("editing", editing);
		intent.putExtra("width", width);
		intent.putExtra("height", height);

		UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_FROM_UNITY);
	}

	/**
	 * Returns JPEG bytes of the file shrunk to fit width by height, with compression in 0..1
	 * mapped to quality 0..100; returns null when the file cannot be opened.
	 */
	public static byte[] shrinkImage(String filename, int width, int height, float compression) {
		byte[] encodedImage = null;

		try {
			Bitmap bitmap = ImageUtils.shrinkBitmap(filename, width, height);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, (int)(compression * 100), buffer);

			encodedImage = buffer.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return encodedImage;
	}

	public static void takePhoto(String name, int width, int height, boolean editing, String scheme) {
		Intent intent = new Intent(UnityPlayer.currentActivity, PhotoChooser.class);

		intent.putExtra("use_camera", true);
		intent.putExtra("name", name);
		intent.putExtra("scheme", scheme);
		intent.putExtra("editing", editing);
		intent.putExtra("width", width);
		intent.putExtra("height", height);

		UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_FROM_UNITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results of this activity's own picker requests are handled here.
		if (requestCode != REQUEST_CHOOSE_PHOTO && requestCode != REQUEST_TAKE_PHOTO) {
			return;
		}

		if (resultCode == RESULT_OK) {
			Bitmap bmp = null;
			// For the camera, the image is read from photoFile first; if that gives nothing, the
			// intent's data URI and then its "data" extra bitmap are tried in turn.
			if (requestCode == REQUEST_TAKE_PHOTO) {
				try {
					bmp = ImageUtils.resizeAndRotateImage(photoFile.getAbsolutePath(), 4096, 4096);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Past this check, data is non-null whenever bmp is still null, so the getData and
			// getExtras calls below always have an intent.
			if (bmp == null && data == null) {
				sendFailure("[PhotoChooser.java] bmp or data is null");
				return;
			}
			if (bmp == null && data.getData() != null) {
				try {
					bmp = ImageUtils.resizeAndRotateImage(this, data.getData(), 4096, 4096);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bmp == null && data.getExtras() != null) {
				bmp = (Bitmap) data.getExtras().get("data");
			}

			if (bmp == null) {
				sendFailure("[PhotoChooser.java] bmp is null");
				return;
			}
			new LoadPhotoTask(PhotoChooser.this).execute(bmp);
		} else if (resultCode == RESULT_CANCELED) {
			sendCancel();
		}
	}

	public void onCancelButtonPressed(View view) {
		if (!finished) {
			sendCancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_barber);

		rootLayout = findViewById(R.id.barber_main_layout);
		actualView = findViewById(R.id.barber_actual_view);
		buttonsLayout = findViewById(R.id.barber_buttons_layout);
		splashView = findViewById(R.id.barber_splash);

		// Missing extras report a failure and stop setup before any picker starts.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			sendFailure("[PhotoChooser.java] extras is null");
			return;
		}

		useCamera = extras.getBoolean("use_camera");
		String name = extras.getString("name");
		scheme = extras.getString("scheme");
		editing = extras.getBoolean("editing");
		width = extras.getInt("width");
		height = extras.getInt("height");

		File cacheDir;

		// Uses the external cache when storage is mounted and the internal cache otherwise; the
		// folder is created if absent, and the file is named after the name extra plus .jpg.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(getExternalCacheDir(), "photos");
		} else {
			cacheDir = new File(getCacheDir(), "photos");
		}
		cacheDir.mkdirs();

		photoFile = new File(cacheDir, name + ".jpg");

		// On recreation the fields above are re-read from the intent, but the picker is not
		// started again.
		if (savedInstanceState != null) {
			return;
		}

		// Runtime permission is asked for only on Android M and up, and only when hasPermission
		// reports CAMERA as requested; otherwise the picker starts straight away.
		if (useCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasPermission(Manifest.permission.CAMERA)) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
			} else {
				startPicker();
			}
		} else {
			startPicker();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An activity that is finishing without having reported, and with no processing under way,
		// reports a cancel.
		if (isFinishing() && !finished && !processing) {
			sendCancel();
		}
	}

	public void onOKButtonPressed(View view) {
		if (!finished) {
			cropPhoto();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}

		// Only the CAMERA entry decides the outcome: a grant starts the picker and a denial
		// reports failure.
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.CAMERA.equals(permissions[i])) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					startPicker();
				} else {
					sendFailure("[PhotoChooser.java] not enough permissions");
				}

				return;
			}
		}
	}

	final void sendSuccess(String path) {
		finished = true;

		// When HWUtils.UnitySendMessage returns false, openScheme is tried with the same path.
		if (!HWUtils.UnitySendMessage("PhotoPickerAndroid", "OnSuccess", path)) {
			openScheme(path);
		}

		finish();
	}

	final void prepareLayout() {
		if (editing) {
			splashView.setVisibility(View.GONE);
			// Filling the photo view is posted to run later on actualView's queue, while the
			// button layout is fitted to the current orientation right away.
			actualView.postDelayed(new ShowPhotoRunnable(PhotoChooser.this), 1);
			adjustLayout(getResources().getConfiguration());
		}
		else {
			processBitmap(null);
		}
	}

	private void startPicker() {
		Intent pictureActionIntent = null;
		int requestCode = 0;

		if (useCamera) {
			requestCode = REQUEST_TAKE_PHOTO;

			pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The authority is the Unity activity's package name plus .ImageCacheProvider;
			// FileProvider throws if no provider with that authority is declared.
			Uri uri = FileProvider.getUriForFile(this, UnityPlayer.currentActivity.getPackageName() + ".ImageCacheProvider", photoFile);

			pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Every app that can handle the capture intent gets read and write access to the URI,
			// so the chosen camera can write photoFile.
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(pictureActionIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else {
			requestCode = REQUEST_CHOOSE_PHOTO;
			pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pictureActionIntent.setType("image/*");
		}

		pictureActionIntent.putExtra("return-data", false);

		// The chooser is shown without a title, and the request code routes the result back to
		// onActivityResult.
		startActivityForResult(Intent.createChooser(pictureActionIntent, null), requestCode);
	}

	private void cropPhoto() {
		try {
			// Crops photoFile using the area taken from the TouchImageView.
			Bitmap bmp = ImageUtils.cropKosher(photoFile.getAbsolutePath(), getImageView().GetCropArea());

			// processing is set before processBitmap, so onDestroy stays quiet while a background
			// thread may still be working.
			processing = true;
			processBitmap(bmp);
		}
		catch (IOException e) {
			processing = false;
			e.printStackTrace();
			sendFailure("[PhotoChooser.java] error: " + e.getMessage());
		}

	}

	final void sendFailure(String reason) {
		finished = true;

		HWUtils.UnitySendMessage("PhotoPickerAndroid", "OnFail", reason);

		finish();
	}

	final TouchImageView getImageView() {
		return findViewById(R.id.barber_image_main);
	}
	private void sendCancel() {
		finished = true;

		HWUtils.UnitySendMessage("PhotoPickerAndroid", "OnCancel", "");

		finish();
	}

	private void openScheme(String path) {
		if (scheme != null && !scheme.isEmpty()) {
			Uri uri = new Uri.Builder()
				.scheme(scheme)
				.authority("cmd")
				.appendPath("avatar")
				.appendQueryParameter("path", path)
				.build();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private void processBitmap(Bitmap bitmap) {
		// A positive width*height, or a cropped bitmap, goes to a ProcessPhotoRunnable on a new
		// thread, which saves it into photoFile; otherwise photoFile's path is reported as it is.
		if (width * height > 0 || bitmap != null) {
			processing = true;

			Thread work = new Thread(new ProcessPhotoRunnable(this, bitmap));
			work.start();
		}
		else {
			sendSuccess(photoFile.getAbsolutePath());
		}
	}

	private void adjustLayout(Configuration config) {
		// re-dock control panel based on orientation
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();

		// remove previous rules
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		// Both anchors are cleared first, so the anchor from a previous orientation does not stay
		// alongside the new one.
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// anchor right and set layout to vertical
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			buttonsLayout.setOrientation(LinearLayout.VERTICAL);

			layout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			layout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		} else {
			// anchor bottom and set layout to horizontal
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

			layout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			layout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		buttonsLayout.setLayoutParams(layout);
	}

	/**
	 * Reports whether the app's manifest requests the permission; when the package info or its
	 * requested list is unavailable it answers true, so the runtime check still runs.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasPermission(String permission) {
		PackageManager packageManager = getPackageManager();

		try {
			String[] requestedPermissions = null;
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			if (packageInfo != null) {
				requestedPermissions = packageInfo.requestedPermissions;
			}

			if (requestedPermissions != null) {
				for (String p : requestedPermissions) {
					if (permission.equals(p)) {
						return true;
					}
				}

				return false;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return true;
	}
}
