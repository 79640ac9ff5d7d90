/*
 * Keeps at most one progress dialog for the whole app, held by a lazily created singleton.
 * showProgressDialog closes the dialog it holds, then builds, shows and remembers a new one.
 * closeProgressDialog drops the reference before dismissing, so repeated or overlapping close
 * calls never dismiss the same dialog twice.
 */
package com.peldetia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

/**
 * The app's one progress dialog, shared by every screen. Showing a new one closes the one before,
 * and closeProgressDialog closes whichever is up, so one request's onStart/onFinish pair wraps
 * it. Call both on the main thread.
 */
public class WizardAlertDialog {

	private static WizardAlertDialog instance;

	private ProgressDialog progressDialog;

	private WizardAlertDialog() {
	}

	public static synchronized WizardAlertDialog getInstance() {
		if (instance == null) {
			instance = new WizardAlertDialog();
		}
		return instance;
	}

	/**
	 * Shows a spinning dialog titled with the string titleId; the Back key closes it.
	 */
	public void showProgressDialog(int titleId, Context context) {
		showProgressDialog(titleId, context, true);
	}

	/**
	 * Shows a spinning dialog titled with the string titleId, with "请稍候..." as its message.
	 * Nothing is shown for a finishing activity.
	 *
	 * @param cancelable whether the Back key closes it
	 */
	public void showProgressDialog(int titleId, Context context, boolean cancelable) {
		// Closing comes before the checks, so even a call with a null or finishing context removes
		// the old dialog.
		closeProgressDialog();
		if (context == null) {
			return;
		}
		// A finishing activity's window may be going away, so no dialog is attached to it.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		String title = null;
		// An unknown titleId is logged, and the dialog is then shown without a title instead of
		// failing.
		try {
			title = context.getString(titleId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage("请稍候...");
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		progressDialog = dialog;
	}

	/**
	 * Closes the dialog if one is up; does nothing otherwise.
	 */
	public void closeProgressDialog() {
		ProgressDialog dialog = progressDialog;
		// Cleared before dismissing, so a failure below still leaves no stale reference behind.
		progressDialog = null;
		if (dialog == null) {
			return;
		}
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (RuntimeException e) {
			// The window of a destroyed activity is gone already.
			e.printStackTrace();
		}
	}
}
