/*
 * Gives WebView's own onPause and onResume distinct names, for an activity to call from its
 * lifecycle.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pauseWebView() {
		onPause();
	}

	public void resumeWebView() {
		onResume();
	}
}
