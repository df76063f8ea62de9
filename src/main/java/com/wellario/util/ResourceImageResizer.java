/*
 * Decodes images from the assets, shrunk by a power-of-two sample size to roughly the set image
 * size, and sets them on ImageViews. Decoded bitmaps are kept in an in-memory map keyed by name
 * and size until clearCache is called. setImageSize changes the size used by later loads.
 */
package com.wellario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Loads images from the assets, scaled down to the image size, and keeps them for later calls. */
public class ResourceImageResizer {
	private static final String TAG = "ResourceImageResizer";
	private final Context context;
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private int imageWidth;
	private int imageHeight;

	public ResourceImageResizer(Context context, int imageSize) {
		this.context = context;
		setImageSize(imageSize, imageSize);
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	public void loadImage(String name, ImageView imageView) {
		// The key includes the size, so the same image at two sizes is cached twice.
		String key = name + "@" + imageWidth + "x" + imageHeight;
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			bitmap = decode(name);
			// A failed decode is not cached and is tried again on the next call; the ImageView is
			// then left unchanged.
			if (bitmap != null) cache.put(key, bitmap);
		}
		if (bitmap != null) imageView.setImageBitmap(bitmap);
	}

	public void clearCache() {
		cache.clear();
	}

	private Bitmap decode(String name) {
		if (name == null) return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image's dimensions into options, without allocating
			// pixels.
			options.inJustDecodeBounds = true;
			decode(name, options);
			int sampleSize = 1;
			// The sample size keeps doubling while both halved sides stay at least the target. A
			// 1000x800 image with target 200 goes 1, 2, 4 and stops at 4, because 125 < 200, so it
			// decodes at 250x200.
			while (options.outWidth / (sampleSize * 2) >= imageWidth
					&& options.outHeight / (sampleSize * 2) >= imageHeight) {
				sampleSize *= 2;
			}
			// Fresh options clear inJustDecodeBounds, so the second pass decodes real pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return decode(name, options);
		} catch (IOException e) {
			Log.w(TAG, "No image " + name, e);
			return null;
		}
	}

	private Bitmap decode(String name, BitmapFactory.Options options) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
