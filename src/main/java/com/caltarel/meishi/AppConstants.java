/*
 * Holds an app-wide path, built once from the external storage directory at class load.
 */
package com.caltarel.meishi;

import android.os.Environment;

public class AppConstants {
	/** Where photos taken and pictures cropped for a recipe are kept. */
	public static final String PHOTO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/meishi/photo";
}
