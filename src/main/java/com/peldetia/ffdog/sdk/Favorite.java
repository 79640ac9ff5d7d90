/*
 * Model of one favorited product, with the calls that list, add and remove favorites. Every call
 * is keyed on the product id, never on a separate favorite id.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 收藏的商品. The favorite is named by its product: removeFavorite and the detail screen both take
 * productId.
 */
public class Favorite {

	public int productId;
	public String name;
	public float price;
	public Thumbnail thumbnail;

	public Favorite(JSONObject json) {
		// Read from product_id rather than id; an answer without that key gives 0.
		this.productId = JSONHelper.getInt(json, "product_id");
		this.name = JSONHelper.getString(json, "name");
		// price is parsed from a number or numeric text; anything else gives 0.
		this.price = JSONHelper.getFloat(json, "price");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
	}

	/**我的收藏
	 * @param callback onSuccess gets a List of Favorite, newest first
	 */
	public static void getList(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/favorite", null, Handlers.list(callback, Favorite::new));
	}

	/**收藏商品
	 * @param productId 商品id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void addFavorite(int productId, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		// The product id goes in the body when adding, but in the path when removing.
		params.put("product_id", productId);
		BctClient.POST("/rest/customer/favorite", params, Handlers.object(callback, null));
	}

	/**取消收藏
	 * @param productId 商品id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void removeFavorite(int productId, final BctClientCallback callback) {
		BctClient.DELETE("/rest/customer/favorite/" + productId, Handlers.object(callback, null));
	}
}
