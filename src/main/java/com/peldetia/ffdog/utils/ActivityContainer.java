/*
 * Process-wide registry of screens that close together: screens register through addActivity, and
 * finish closes them all and empties the registry.
 */
package com.peldetia.ffdog.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the screens that must all close together, e.g. on logout. Held weakly, so a screen that
 * closed by itself is simply dropped.
 */
public class ActivityContainer {

	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static ActivityContainer instance;

	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	private ActivityContainer() {
	}

	public static synchronized ActivityContainer getInstance() {
		if (instance == null) {
			instance = new ActivityContainer();
		}
		return instance;
	}

	/** Adds activity once; adding it again does nothing. */
	public synchronized void addActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		// One pass both drops entries whose activity was collected and stops on the same activity,
		// compared by reference.
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			Activity a = it.next().get();
			if (a == null) {
				it.remove();
			} else if (a == activity) {
				return;
			}
		}
		activities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every activity added and not finishing yet, then forgets them all. */
	public void finish() {
		List<WeakReference<Activity>> copy;
		synchronized (this) {
			// Copy and clear under the lock, then finish outside it: an activity added while
			// finishing goes into the fresh list, and iterating the copy cannot throw a
			// ConcurrentModificationException.
			copy = new ArrayList<WeakReference<Activity>>(activities);
			activities.clear();
		}
		for (WeakReference<Activity> ref : copy) {
			Activity a = ref.get();
			// isFinishing skips screens already closing, so finish is not called on them twice.
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
	}
}
