/*
 * ImageUtils StreamSource over a content URI: every create() opens a new stream on it through the
 * context's ContentResolver.
 */
package com.valtavik.imageSelector;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

final class UriStreamSource implements ImageUtils.StreamSource {
	private final Context context;
	private final Uri uri;

	UriStreamSource(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	@Override
	public InputStream create() throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}
}
