/*
 * Static readers that let the model constructors pull fields from server JSON without try/catch.
 * Each one first checks its source and key, then defers to one of org.json's opt methods with a
 * fallback value.
 */
package com.peldetia.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe readers over org.json. A missing key, a JSON null, a value of the wrong type or a
 * null source never throws: strings come back as "", numbers as 0, arrays as an empty JSONArray
 * and objects as null, so callers may test an object for null (OrderCount does) or hand it
 * straight to the other readers, which accept a null source.
 */
public class JSONHelper {

	private JSONHelper() {
	}

	/**
	 * The value under key as text (numbers and booleans are converted); "" when json is null or
	 * the key is missing or JSON null.
	 */
	public static String getString(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so either one gives "" here
		// instead of optString turning JSON null into the text null.
		if (json == null || key == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	/**
	 * The value under key as an int (numeric strings are parsed, decimals truncated); 0 when it is
	 * missing or not a number.
	 */
	public static int getInt(JSONObject json, String key) {
		if (json == null || key == null || json.isNull(key)) {
			return 0;
		}
		// optInt truncates decimals, so 3.9 gives 3, and text that is not a number, such as "abc",
		// gives the fallback 0.
		return json.optInt(key, 0);
	}

	/**
	 * The value under key as a float (numeric strings are parsed); 0 when it is missing or not a
	 * number.
	 */
	public static float getFloat(JSONObject json, String key) {
		if (json == null || key == null || json.isNull(key)) {
			return 0f;
		}
		double value = json.optDouble(key, 0d);
		// Text such as "NaN" parses to NaN, which is mapped to 0 so that callers only ever see
		// ordinary numbers.
		if (Double.isNaN(value)) {
			return 0f;
		}
		return (float) value;
	}

	/**
	 * The object under key, or null when json is null or the key is missing or not an object.
	 */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		return json.optJSONObject(key);
	}

	/**
	 * The object at index, or null when array is null, the index is out of range or the element
	 * is not an object.
	 */
	public static JSONObject getJSONObject(JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		return array.optJSONObject(index);
	}

	/**
	 * The array under key, never null: an empty JSONArray when json is null or the key is missing
	 * or not an array, so callers may call length() on the result at once.
	 */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray array = null;
		if (json != null && key != null) {
			array = json.optJSONArray(key);
		}
		// A fresh empty array is made on each call, so no caller shares or changes another
		// caller's result.
		return array != null ? array : new JSONArray();
	}
}
