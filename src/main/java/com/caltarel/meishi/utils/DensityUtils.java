/*
 * Screen-size helpers: dip-to-pixel conversion, the system status bar height, and a padding shift
 * for title bars drawn under a translucent status bar.
 */
package com.caltarel.meishi.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class DensityUtils {

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dip at density 1.5 gives 15,
		// and 3 dip gives 4.5 + 0.5, which is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Looked up by name in the platform resources; 0 when there is no such dimen.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Under a translucent status bar the title bar is pushed down by the bar's height. */
	public static void adjustTitleBar(RelativeLayout titleBar) {
		Context context = titleBar.getContext();
		if (context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
			// Only the top padding changes, and it is set to the bar height rather than added to,
			// so repeated calls do not stack.
			titleBar.setPadding(titleBar.getPaddingLeft(), getStatusBarHeight(context), titleBar.getPaddingRight(),
					titleBar.getPaddingBottom());
		}
	}

	/** Measures a view that is not laid out yet, so that getMeasuredHeight() is set. */
	public static void measureView(View view) {
		// UNSPECIFIED lets the view take the size it wants with no limit from a parent.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
	}
}
