/*
 * Parses the cart as the server totals it and wraps the two cart calls that return it. getShopcart
 * and addCart both pass Shopcart::new to Handlers, so each cart change comes back as a whole new
 * Shopcart rather than a patch to the old one.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车
 */
public class Shopcart {

	/** 商品件数 (sum of qty) */
	private int count;
	/** 合计 (sum of price * qty) */
	private float total;
	/** Cart lines in the server's order; a plain ArrayList, so callers may remove from it. */
	private List<ShopcartProduct> products;

	public Shopcart(JSONObject json) {
		// count and total are taken as sent, not summed from products, so after a local removal
		// from products they may no longer match.
		this.count = JSONHelper.getInt(json, "count");
		this.total = JSONHelper.getFloat(json, "total");
		this.products = new ArrayList<ShopcartProduct>();
		JSONArray array = JSONHelper.getJSONArray(json, "products");
		// The loop expects a "products" array in every cart answer, even an empty one.
		for (int i = 0; i < array.length(); i++) {
			products.add(new ShopcartProduct(JSONHelper.getJSONObject(array, i)));
		}
	}

	public int getCount() {
		return count;
	}

	public float getTotal() {
		return total;
	}

	public List<ShopcartProduct> getProducts() {
		return products;
	}

	/**购物车
	 * @param callback onSuccess gets the Shopcart
	 */
	public static void getShopcart(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/cart", null, Handlers.object(callback, Shopcart::new));
	}

	/**加入购物车
	 * @param product_id 商品id
	 * @param qty 数量, added to the line already holding the product
	 * @param callback onSuccess gets the updated Shopcart
	 */
	public static void addCart(int product_id, int qty, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("product_id", product_id);
		params.put("qty", qty);
		// e.g. a line holding qty 2 plus addCart with qty 3 ends at 5.
		BctClient.POST("/rest/customer/cart", params, Handlers.object(callback, Shopcart::new));
	}
}
