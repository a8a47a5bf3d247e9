/*
 * Stand-in for the social SDK's log helper (sharing and sign-in are not part of this app): one log line.
 */
package com.umeng.socialize.utils;

import android.util.Log;

public class e {
	public static void a(String tag, String message) {
		Log.d(tag, message);
	}
}
