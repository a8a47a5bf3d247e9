/*
 * Only the nested PathUtils holds code. A file Uri gives its path directly; any other Uri is
 * looked up in the content resolver's image DATA column, first row.
 */
package com.caltarel.meishi.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Only its PathUtils is used here; the picture screen itself is not part of this app. */
public class PicturesActivity {

	public static class PathUtils {

		/** The file path of a file or content Uri, null when it has none. */
		public static String getPath(Context context, Uri uri) {
			if ("file".equals(uri.getScheme())) {
				return uri.getPath();
			}
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				// The cursor is closed in finally whether a row was found or not.
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} finally {
				cursor.close();
			}
		}
	}
}
