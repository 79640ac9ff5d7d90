/*
 * Shared helpers: a fixed two-decimal number format, MD5 hex hashing, date formatting, a
 * per-device id and manifest meta-data lookup. Only the device id keeps state; it is hashed once
 * and cached in a static field under the class lock.
 */
package com.peldetia.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

	/** Two decimals with a dot, e.g. 5 gives "5.00"; for amounts shown without a currency sign. */
	public static final DecimalFormat df = new DecimalFormat("0.00",
			DecimalFormatSymbols.getInstance(Locale.US));

	static {
		// HALF_UP makes 0.125 format as "0.13", where the default HALF_EVEN would give "0.12".
		df.setRoundingMode(RoundingMode.HALF_UP);
	}

	private static String deviceId;

	private Utils() {
	}

	/**
	 * MD5 of the UTF-8 bytes of str as 32 lowercase hex digits; a null str is hashed as "".
	 */
	public static String Md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking turns a negative byte such as -1 into 255, so it prints as ff rather
				// than ffffffff.
				int v = b & 0xFF;
				// Values below 16 print as a single hex digit, so the leading 0 keeps every byte
				// at two digits: 10 becomes "0a".
				if (v < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is one of the digests every Java platform must provide, so this branch is not
			// expected; it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Date and time as "yyyy-MM-dd HH:mm:ss" in the default time zone; "" for null. */
	public static String formatDateLong(java.sql.Date date) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat is made on each call because instances are not thread-safe.
		// java.sql.Date is a java.util.Date, so its time of day is printed as well.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/** Date only as "yyyy.MM.dd" in the default time zone; "" for null. */
	public static String formatDateShortDot(java.util.Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(date);
	}

	/**
	 * An id of this device built from its build properties: 32 lowercase hex digits, the same on
	 * every call. It holds no "-", since BctClient joins it with "-" into the auth user name.
	 */
	public static synchronized String getDeviceID() {
		// Computed on the first call and reused afterwards; the class lock makes concurrent first
		// calls compute it only once.
		if (deviceId == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(Build.BRAND).append('/').append(Build.MANUFACTURER).append('/')
					.append(Build.MODEL).append('/').append(Build.DEVICE).append('/')
					.append(Build.BOARD).append('/').append(Build.HARDWARE).append('/')
					.append(Build.FINGERPRINT);
			deviceId = Md5(sb.toString());
		}
		return deviceId;
	}

	/**
	 * The value of the application's &lt;meta-data&gt; entry name in the manifest, as text (aapt
	 * stores numeric values as numbers); "" when there is no such entry.
	 */
	public static String getMetaValue(Context context, String name) {
		if (context == null || name == null) {
			return "";
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object value = metaData.get(name);
				if (value != null) {
					return value.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged and falls through to "", the same result as a missing
			// entry.
			e.printStackTrace();
		}
		return "";
	}
}
