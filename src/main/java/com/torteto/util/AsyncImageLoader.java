/*
 * Keeps each decoded drawable behind a soft reference keyed by its file path, so a repeat request
 * reuses it until the garbage collector clears it; decoding runs on the calling thread.
 */
package com.torteto.util;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads images from file paths and keeps them, so a row shown again is not decoded again.
 */
public class AsyncImageLoader {

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable loadDrawable(String imagePath) {
		// A cleared reference, or a cached failed decode, falls through to this point and the file
		// is decoded again.
		if (imageCache.containsKey(imagePath)) {
			Drawable drawable = imageCache.get(imagePath).get();
			if (drawable != null) {
				return drawable;
			}
		}
		Drawable drawable = Drawable.createFromPath(imagePath);
		imageCache.put(imagePath, new SoftReference<Drawable>(drawable));
		return drawable;
	}
}
