/*
 * Holds the two image URLs of one picture. They are read once in the constructor and afterwards
 * only read back; Customer, Favorite and GrabOrder each embed one.
 */
package com.peldetia.common;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Image URLs of one picture in the sizes the backend serves, read from a "thumbnail" object
 * with the keys "small" and "medium". A null object gives empty URLs. Serializable, because the
 * models holding it (Order and its products) travel in Intents.
 */
public class Thumbnail implements Serializable {

	/**
	 * A fixed value, so a serialized copy carried in an Intent still reads back after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String small;
	private String medium;

	public Thumbnail(JSONObject json) {
		this.small = JSONHelper.getString(json, "small");
		this.medium = JSONHelper.getString(json, "medium");
	}

	/** URL of the small image, for list rows; "" when absent. */
	public String getSmall() {
		return small;
	}

	/** URL of the medium image, for details and grids; "" when absent. */
	public String getMedium() {
		return medium;
	}
}
