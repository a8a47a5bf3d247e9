/*
 * The flag is static, so turning it off stops swipe interception in every MyViewPager at once
 * until it is set back; child views then keep their touches.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that takes swipes from its pages only while interceptEnabled is true.
 */
public class MyViewPager extends ViewPager {
	public static boolean interceptEnabled = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptEnabled && super.onInterceptTouchEvent(ev);
	}
}
