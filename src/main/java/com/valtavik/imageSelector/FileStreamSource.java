/*
 * ImageUtils StreamSource over a file path: every create() opens a new FileInputStream on it.
 */
package com.valtavik.imageSelector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

final class FileStreamSource implements ImageUtils.StreamSource {
	private final String path;

	FileStreamSource(String path) {
		this.path = path;
	}

	@Override
	public InputStream create() throws FileNotFoundException {
		return new FileInputStream(path);
	}
}
