/*
 * Makes the pager ignore touch: it neither intercepts nor handles any event, so touches pass on to
 * its parents and pages change only through calls such as setCurrentItem.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose pages change only from code.
 */
public class NoScrollViewpager extends ViewPager {

	public NoScrollViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
