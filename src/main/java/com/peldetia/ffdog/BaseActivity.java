/*
 * Gives the inner screens an action-bar up arrow; tapping it finishes the activity.
 */
package com.peldetia.ffdog;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the app's inner screens: the action bar shows the up arrow, and tapping it closes the
 * screen. Subclasses set their own title and may handle android.R.id.home themselves before
 * falling back to super.onOptionsItemSelected.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, and the arrow is then
		// skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Any other item gets Activity's default handling.
		return super.onOptionsItemSelected(item);
	}
}
