/*
 * Decodes local images in two passes: the bounds only first, then the pixels at a power-of-two
 * sample size.
 */
package com.caltarel.meishi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

	/** Decodes a local image, sampled down to about 1000 px on its longer side. */
	public static Bitmap decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, 1000, 1000);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sample = 1;
		// Doubles while the halved size still reaches the limit on either side. A 4000x3000
		// picture stops at 4 and decodes to 1000x750. An undecodable path gives no size, so the
		// sample stays 1.
		while (options.outWidth / (sample * 2) >= reqWidth || options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}
}
