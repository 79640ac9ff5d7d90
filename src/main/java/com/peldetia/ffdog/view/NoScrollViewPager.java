/*
 * Subclass of the support ViewPager whose three input hooks all answer false, so the user's swipes
 * and keys never change the page.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot page: swipes and arrow keys are ignored, so pages change only
 * through setCurrentItem. Touches still reach the views inside the pages.
 */
public class NoScrollViewPager extends ViewPager {

	public NoScrollViewPager(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one used when the pager is inflated from a layout.
	 */
	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Never intercepting means children keep every event of a gesture, including horizontal drags
	 * the pager would otherwise take over for paging.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false also reports the event as unhandled, so touches on empty page area go
		// back up to the parent.
		return false;
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event) {
		// ViewPager pages through this method for its key handling; false reports every key
		// unhandled here, so none moves the page.
		return false;
	}
}
