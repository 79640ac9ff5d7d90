/*
 * aliPay builds the order string from the serial and total, then calls PayTask.pay on a worker
 * thread named "Alipay". The main-looper Handler carries the raw answer to answer, which reads its
 * status through resultStatus and sends a broadcast limited to this app's package.
 */
package com.peldetia.pay.ali;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.peldetia.pay.PayActivity;

import java.util.Locale;

/**
 * Pays an order group through Alipay. The SDK call blocks, so it runs on its own thread; its answer
 * comes back to the main thread, which broadcasts PayActivity.ACTION_PAY_SUCCESS when the result
 * status is 9000 and PayActivity.ACTION_PAY_FAILURE otherwise.
 */
public class Alipay {

	private static final String TAG = "Alipay";
	/**
	 * The only status treated as paid; any other code, or none found, goes out as a failure.
	 */
	private static final String STATUS_PAID = "9000";

	/**
	 * The pay thread keeps this activity reachable until the SDK call returns.
	 */
	private final Activity activity;

	public Alipay(Activity activity) {
		this.activity = activity;
	}

	/** total in yuan; sn the order group's serial. */
	public void aliPay(float total, String sn) {
		final String orderInfo = orderInfo(total, sn);
		// The Handler is bound to the main looper, not to the caller's thread, so answer always
		// runs on the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks this worker thread until the SDK returns its result string.
				final String result = new PayTask(activity).pay(orderInfo);
				main.post(new Runnable() {
					@Override
					public void run() {
						answer(result);
					}
				});
			}
		}, "Alipay").start();
	}

	private static String orderInfo(float total, String sn) {
		// For total 12.5 and sn "A1" this gives out_trade_no="A1"&subject="订单
		// A1"&total_fee="12.50"; Locale.US keeps a dot as the decimal mark under any device
		// locale.
		return "out_trade_no=\"" + sn + "\""
				+ "&subject=\"订单 " + sn + "\""
				+ "&total_fee=\"" + String.format(Locale.US, "%.2f", total) + "\"";
	}

	private void answer(String result) {
		String status = resultStatus(result);
		Log.i(TAG, "pay result " + result);
		// A null status, from an answer that could not be parsed, falls into the failure branch.
		Intent intent = new Intent(STATUS_PAID.equals(status)
				? PayActivity.ACTION_PAY_SUCCESS : PayActivity.ACTION_PAY_FAILURE);
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}

	/** The code in "resultStatus={code}" of the SDK's answer, or null. */
	static String resultStatus(String result) {
		if (result == null) {
			return null;
		}
		String key = "resultStatus={";
		// For an answer such as resultStatus={9000};memo={} the code is the text after the key up
		// to the next closing brace, "9000".
		int start = result.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = result.indexOf('}', start);
		// With no closing brace the result is null; "resultStatus={}" gives "", which also counts
		// as failure.
		return end < 0 ? null : result.substring(start, end);
	}
}
