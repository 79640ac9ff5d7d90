/*
 * Formats prices for display and asks a logged-out user to sign in. The boxed formatCurrency maps
 * null to 0 and defers to the float one, which rounds through BigDecimal so the shown cents follow
 * the float's short decimal form, not its binary value. loginDilog shows a two-button AlertDialog
 * on the given activity. Its positive button starts LoginActivity with the request code
 * MainActivity listens for. Its negative button, in MainActivity only, calls radioStatusListener
 * so the tab row matches the page again. No state is kept between calls.
 */
package com.peldetia.ffdog.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.peldetia.ffdog.LoginActivity;
import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CommonUtils {

	/** Request code of the LoginActivity that loginDilog starts; MainActivity's GRAB_CODE. */
	private static final int LOGIN_REQUEST_CODE = 1;

	/**
	 * Only static helpers; never instantiated.
	 */
	private CommonUtils() {
	}

	/**
	 * A price for display: "¥" and two decimals rounded half up, e.g. 12.5 gives "¥12.50" and
	 * -3 gives "-¥3.00". NaN and infinities count as 0.
	 */
	public static String formatCurrency(float value) {
		// Float.toString gives "NaN" or "Infinity" for these, and the BigDecimal string
		// constructor would throw NumberFormatException on them, so they are mapped to 0 first.
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			value = 0f;
		}
		// Float.toString keeps the float's own short decimal form, so 2.675f rounds to 2.68.
		BigDecimal amount = new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP);
		// The sign is taken off so the minus goes before the symbol: -3 gives -3.00, negated to
		// "3.00", shown as "-¥3.00". A tiny negative such as -0.001 rounds to 0.00, whose signum
		// is 0, so it shows as "¥0.00" with no minus.
		if (amount.signum() < 0) {
			return "-¥" + amount.negate().toPlainString();
		}
		// toPlainString never switches to exponent notation, so the result is always digits with
		// two decimals.
		return "¥" + amount.toPlainString();
	}

	/** As formatCurrency(float); null counts as 0. */
	public static String formatCurrency(Float value) {
		return formatCurrency(value == null ? 0f : value.floatValue());
	}

	/**
	 * Asks the user to log in. "登录" starts LoginActivity for a result with request code 1, so
	 * MainActivity puts its tab buttons back when it returns; "取消" just closes the dialog (in
	 * MainActivity it also puts the tab buttons back to the page shown).
	 */
	public static void loginDilog(final Activity activity) {
		// Nothing is shown for a missing activity or one already on its way out.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		String title;
		// If the title resource cannot be found, a literal title is used, so the dialog still
		// appears.
		try {
			title = activity.getString(R.string.app_tip);
		} catch (Resources.NotFoundException e) {
			title = "提示";
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage("您还没有登录，请先登录")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is closed before LoginActivity starts so it is not left
						// showing under the new screen.
						dialog.dismiss();
						activity.startActivityForResult(new Intent(activity, LoginActivity.class),
								LOGIN_REQUEST_CODE);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only MainActivity has tab buttons to restore; on any other activity the
						// cancel button only closes the dialog.
						if (activity instanceof MainActivity) {
							((MainActivity) activity).radioStatusListener();
						}
					}
				})
				.show();
	}
}
