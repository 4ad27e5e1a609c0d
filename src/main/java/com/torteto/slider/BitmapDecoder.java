/*
 * Loads a scaled-down bitmap in two passes over the file: the first reads only its size, and the
 * second decodes it at the chosen sample size.
 */
package com.torteto.slider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

	/**
	 * Decodes the image file, sampled down by the largest power of two that keeps both sides at
	 * least size pixels. A missing or unreadable file gives null.
	 */
	public Bitmap getPhotoItem(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For a 1000×600 file and size 200, sample 2 gives 500×300 but sample 4 would give
		// 250×150, under 200, so the loop stops at 2.
		while (options.outWidth / (sample * 2) >= size
				&& options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
