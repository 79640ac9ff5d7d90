/*
 * Gives list and grid adapters one shared DisplayImageOptions for Universal Image Loader, built on
 * the first call and returned unchanged after that.
 */
package com.peldetia.ffdog.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class Options {

	/**
	 * Null until the first getListOptions call; afterwards that same instance is returned.
	 */
	private static DisplayImageOptions listOptions;

	private Options() {
	}

	/**
	 * Display options for images in list and grid rows: cached in memory and on disk, decoded as
	 * RGB_565 at the view's size, and the view cleared first so a reused row never shows the
	 * previous row's picture while loading.
	 */
	public static synchronized DisplayImageOptions getListOptions() {
		// The method is synchronized, so two threads asking at once still build only one instance.
		if (listOptions == null) {
			// RGB_565 takes two bytes a pixel instead of the four of ARGB_8888, halving the memory
			// of each cached bitmap at the cost of transparency; considerExifParams makes the
			// decoder follow the photo's EXIF orientation.
			listOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return listOptions;
	}
}
