/*
 * Static helpers shared by the screens: version lookup, time and colour formatting, and string
 * checks that treat null as empty.
 */
package com.caltarel.meishi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty version rather than an exception.
			return "";
		}
	}

	/** The time of the last refresh for a list header; 0 means never. */
	public static String formatRefreshTime(long time) {
		if (time == 0) {
			return "";
		}
		// Month, day and a 24-hour clock, with no year.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	/** The title of the screen that opened this one, handed on as pre_title. */
	public static String getBackTitle(Intent intent) {
		return nullToEmpty(intent.getStringExtra("pre_title"));
	}

	/** A hex colour written without its #, such as "FF5151". */
	public static int parseColor(String hex) {
		return Color.parseColor("#" + hex);
	}

	public static boolean isEmpty(String s) {
		// A string of only whitespace counts as empty too.
		return s == null || s.trim().length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String parseSrcType(String srcType) {
		// Null becomes empty, and surrounding spaces are dropped.
		return nullToEmpty(srcType).trim();
	}
}
