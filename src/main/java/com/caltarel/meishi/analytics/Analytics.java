/*
 * Writes every page and event call as one debug log line under the Analytics tag. The Context
 * arguments are read only by onResume and onPause, which log the caller's simple class name.
 */
package com.caltarel.meishi.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Page and event statistics. The analytics service itself is not part of this app: events are logged.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void onEvent(Context context, String page, String event) {
		// For example, "GoodsListPage buy_list_item_click".
		Log.d(TAG, page + " " + event);
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "start " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "end " + page);
	}

	public static void onPageEvent(Context context, String page) {
		Log.d(TAG, "show " + page);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}
}
