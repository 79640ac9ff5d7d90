/*
 * Two helpers for input screens that work as a pair. mOnFocusChangeListener removes a field's hint
 * while it has focus, stores it in the static weak map and sets it back when focus leaves.
 * setLoseEditTextFocuse makes a container grab focus on touch, which takes focus off the active
 * field and so fires that restore. Because the map has weak keys, a field dropped along with its
 * screen does not stay reachable through it.
 */
package com.peldetia.ffdog.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewUtils {

	/** Hints taken away from focused fields, to give back when they lose focus. */
	private static final Map<View, CharSequence> hints = new WeakHashMap<View, CharSequence>();

	private ViewUtils() {
	}

	/**
	 * For input fields: hides the hint while the field has focus and puts it back when the focus
	 * leaves. Views that are not TextViews are left alone.
	 */
	public static final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The listener can be attached to any view; only TextViews (EditText included) have a
			// hint to handle.
			if (!(v instanceof TextView)) {
				return;
			}
			TextView tv = (TextView) v;
			if (hasFocus) {
				CharSequence hint = tv.getHint();
				// An empty or missing hint is not stored, so on blur remove finds nothing and the
				// field is left as it is.
				if (hint != null && hint.length() > 0) {
					hints.put(tv, hint);
					// Setting "" rather than null clears the visible hint while the original sits
					// in the map.
					tv.setHint("");
				}
			} else {
				// remove rather than get: a second blur with no focus in between finds nothing,
				// and no entry outlives the blur that used it.
				CharSequence hint = hints.remove(tv);
				if (hint != null) {
					tv.setHint(hint);
				}
			}
		}
	};

	/**
	 * Makes a touch on view (outside its input fields) take the focus from whichever field has
	 * it, and hide the soft keyboard, so the field loses focus and gets its hint back.
	 */
	public static void setLoseEditTextFocuse(final View view) {
		if (view == null) {
			return;
		}
		// The container has to be focusable in touch mode, or requestFocus below would fail during
		// touch input and the field would keep its focus.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first event of a gesture acts; moves and ups pass through untouched.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					View focused = v.findFocus();
					// Nothing to do when no view inside has focus or when the container already
					// holds it.
					if (focused != null && focused != v) {
						InputMethodManager imm = (InputMethodManager) v.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							// The token comes from the focused field's window, the window that
							// owns the keyboard; flag 0 asks for no special behaviour.
							imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
						}
						// Moving focus to the container makes the field lose it, which is what
						// gives its hint back through mOnFocusChangeListener.
						v.requestFocus();
					}
				}
				// The touch is not consumed, so children and click handlers still get it.
				return false;
			}
		});
	}
}
