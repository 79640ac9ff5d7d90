/*
 * Parses a shop from JSON and wraps the shop endpoints: nearby shops, the customer's bound shops,
 * binding and unbinding, the home banner, in-shop search and the shop's senders. Calls that need a
 * position share the location helper. Each call picks what its callback gets through the mapper it
 * hands to Handlers: Supplier::new for shop lists, null for raw answers, a lambda for the banner
 * URL, Sender::new for senders.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 店铺
 */
public class Supplier {

	private int id;
	private String name;
	private String address;
	/** 距离, metres */
	private int distance;
	/** 热度 */
	private int hot;
	private Thumbnail thumbnail;
	/**
	 * "true" when the signed-in sender serves this shop, otherwise "false"; only the sender's list
	 * (getSupplier) fills it.
	 */
	private String is_selected;

	public Supplier(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.name = JSONHelper.getString(json, "name");
		this.address = JSONHelper.getString(json, "address");
		this.distance = JSONHelper.getInt(json, "distance");
		this.hot = JSONHelper.getInt(json, "hot");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
		this.is_selected = JSONHelper.getString(json, "is_selected");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getDistance() {
		return distance;
	}

	public int getHot() {
		return hot;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	/**
	 * Returns text, so test it with "true".equals(...), which also copes with a null value.
	 */
	public String is_selected() {
		return is_selected;
	}

	/**
	 * Changes only this local copy; the server learns of a change only through addSupplier or
	 * deleteSupplier.
	 */
	public void setIs_selected(String is_selected) {
		this.is_selected = is_selected;
	}

	/**
	 * The same two parameters as Product's helper, repeated here because that one is private.
	 */
	private static RequestParams location(double latitude, double longitude) {
		RequestParams params = new RequestParams();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		return params;
	}

	/**附近的店铺
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param callback onSuccess gets a List of Supplier, nearest first
	 */
	public static void findByLocal(double latitude, double longitude, final BctClientCallback callback) {
		BctClient.GET("/rest/supplier", location(latitude, longitude), Handlers.list(callback, Supplier::new));
	}

	/**我的帮派: 附近的店铺及是否已绑定
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param callback onSuccess gets an ArrayList of Supplier with is_selected filled
	 */
	public static void getSupplier(double latitude, double longitude, final BctClientCallback callback) {
		// The same position query as findByLocal but under the customer path, which is the answer
		// that fills is_selected.
		BctClient.GET("/rest/customer/supplier", location(latitude, longitude), Handlers.list(callback, Supplier::new));
	}

	/**绑定店铺(为该店送货)
	 * @param id 店铺id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void addSupplier(int id, final BctClientCallback callback) {
		// POST with no body; the shop id in the path names the shop.
		BctClient.POST("/rest/customer/supplier/" + id, null, Handlers.object(callback, null));
	}

	/**解除绑定
	 * @param id 店铺id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void deleteSupplier(int id, final BctClientCallback callback) {
		BctClient.DELETE("/rest/customer/supplier/" + id, Handlers.object(callback, null));
	}

	/**首页横幅
	 * @param callback onSuccess gets the banner image URL as a String
	 */
	public static void getHomeSupplier(final BctClientCallback callback) {
		// The mapper takes only "banner" from the answer, so the callback gets a String, not a
		// Supplier.
		BctClient.GET("/rest/supplier/home", null, Handlers.object(callback, json -> JSONHelper.getString(json, "banner")));
	}

	/**在店铺内搜索商品
	 * @param keyword 关键字
	 * @param supplier_id 店铺id
	 * @param page 页码, from 1
	 * @param callback onSuccess gets the answer JSONObject, with the "data" array and "pages"
	 */
	public static void searchProduct(String keyword, int supplier_id, int page, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.put("supplier_id", supplier_id);
		params.put("page", page);
		// The same endpoint as Product.searchProduct, but narrowed by supplier_id instead of a
		// coordinate.
		BctClient.GET("/rest/product/search", params, Handlers.object(callback, null));
	}

	/**店铺的送货人(热度)
	 * @param supplier_id 店铺id
	 * @param callback onSuccess gets a List of Sender
	 */
	public static void supplierHot(int supplier_id, final BctClientCallback callback) {
		// Sender::new, not Supplier::new, because the answer lists the shop's senders.
		BctClient.GET("/rest/supplier/" + supplier_id + "/sender", null, Handlers.list(callback, Sender::new));
	}
}
