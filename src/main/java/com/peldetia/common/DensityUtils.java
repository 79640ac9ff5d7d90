/*
 * Static dp-to-pixel conversion for layout code.
 */
package com.peldetia.common;

import android.content.Context;

public class DensityUtils {

	private DensityUtils() {
	}

	/**
	 * Converts dp to whole pixels for the context's screen density, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
