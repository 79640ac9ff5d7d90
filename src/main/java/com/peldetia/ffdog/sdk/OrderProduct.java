/*
 * Holds one ordered product line, copied field by field from its JSON object in the constructor
 * and read-only after that; it makes no server calls of its own.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One product line of an order (the "products" array of an order object).
 * Serializable because it travels inside an Order put into an Intent.
 */
public class OrderProduct implements Serializable {

	/**
	 * Kept fixed, because changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** 商品id (the catalogue product id; CommentActivity sends it as product_id) */
	private int id;
	private String name;
	/** 单价 */
	private float price;
	/** 数量 */
	private int qty;
	private String supplier_name;
	/** 该商品在本订单中已评论的次数 */
	private int commentsCount;
	/** Thumbnail is Serializable, so the product can travel inside an Order in an Intent. */
	private Thumbnail thumbnail;

	public OrderProduct(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.name = JSONHelper.getString(json, "name");
		// Only the unit price is stored; the line total is price * qty, e.g. 12.5 * 2 = 25.
		this.price = JSONHelper.getFloat(json, "price");
		this.qty = JSONHelper.getInt(json, "qty");
		this.supplier_name = JSONHelper.getString(json, "supplier_name");
		// Each field reads its own snake_case key, so "comments_count" fills commentsCount.
		this.commentsCount = JSONHelper.getInt(json, "comments_count");
		// A Thumbnail is always created, as in Sender; a missing object gives empty URLs.
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public int getQty() {
		return qty;
	}

	public String getSupplier_name() {
		return supplier_name;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}
}
