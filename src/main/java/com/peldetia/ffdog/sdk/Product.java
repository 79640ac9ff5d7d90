/*
 * Models a catalogue product and wraps the product endpoints that fetch or list it. Each static
 * call builds its query, mostly through location, and passes Product::new to Handlers so the
 * callback gets parsed Products. searchProduct alone passes null and leaves the raw page object to
 * the caller.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 商品. The home page category tiles come back as Products too, carrying only category_id, name
 * and thumbnail.
 */
public class Product {

	/** 热度, the same number Supplier.getHot gives for the product's shop */
	public int hot;
	/** 商品介绍 (long text) */
	public String intro;

	private int id;
	/**
	 * Read from its own "product_id" key, separate from id; the two are kept exactly as sent.
	 */
	private int product_id;
	private String name;
	/** 简短描述 */
	private String desc;
	private float price;
	private int supplier_id;
	private String supplier_name;
	/** Text, because the home page puts it into a view tag and an Intent as a String. */
	private String category_id;
	private Thumbnail thumbnail;

	public Product(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.product_id = JSONHelper.getInt(json, "product_id");
		this.name = JSONHelper.getString(json, "name");
		this.desc = JSONHelper.getString(json, "desc");
		this.intro = JSONHelper.getString(json, "intro");
		this.price = JSONHelper.getFloat(json, "price");
		this.hot = JSONHelper.getInt(json, "hot");
		this.supplier_id = JSONHelper.getInt(json, "supplier_id");
		this.supplier_name = JSONHelper.getString(json, "supplier_name");
		this.category_id = JSONHelper.getString(json, "category_id");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
	}

	public int getId() {
		return id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public float getPrice() {
		return price;
	}

	public int getSupplier_id() {
		return supplier_id;
	}

	public String getSupplier_name() {
		return supplier_name;
	}

	public String getCategory_id() {
		return category_id;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	/**
	 * Shared query for the nearby lists: latitude and longitude as two parameters, e.g. 31.2 and
	 * 121.5. findByCategoryID adds to the object returned, so a fresh one is built on every call.
	 */
	private static RequestParams location(double latitude, double longitude) {
		RequestParams params = new RequestParams();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		return params;
	}

	/**商品详情
	 * @param id 商品id
	 * @param callback onSuccess gets the Product
	 */
	public static void findById(int id, final BctClientCallback callback) {
		// id is joined straight into the path, e.g. 42 gives /rest/product/42.
		BctClient.GET("/rest/product/" + id, null, Handlers.object(callback, Product::new));
	}

	/**首页商品分类
	 * @param callback onSuccess gets a List of Product, one per category
	 */
	public static void getCategory(final BctClientCallback callback) {
		// Sent without params; each element of the answer becomes one Product tile.
		BctClient.GET("/rest/product/category", null, Handlers.list(callback, Product::new));
	}

	/**附近某分类的商品
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param category_id 分类id
	 * @param callback onSuccess gets a List of Product
	 */
	public static void findByCategoryID(double latitude, double longitude, int category_id,
			final BctClientCallback callback) {
		// Starts from the location params and adds category_id, so all three go out as one query.
		RequestParams params = location(latitude, longitude);
		params.put("category_id", category_id);
		BctClient.GET("/rest/product", params, Handlers.list(callback, Product::new));
	}

	/**新品上市
	 * @param callback onSuccess gets a List of Product
	 */
	public static void getProductNew(double latitude, double longitude, final BctClientCallback callback) {
		// The new, hot and coupon lists differ only in their path; each sends the same two
		// location params.
		BctClient.GET("/rest/product/new", location(latitude, longitude), Handlers.list(callback, Product::new));
	}

	/**今日热卖
	 * @param callback onSuccess gets a List of Product
	 */
	public static void getTodaySale(double latitude, double longitude, final BctClientCallback callback) {
		BctClient.GET("/rest/product/hot", location(latitude, longitude), Handlers.list(callback, Product::new));
	}

	/**今日特惠
	 * @param callback onSuccess gets a List of Product
	 */
	public static void getTodayCoupon(double latitude, double longitude, final BctClientCallback callback) {
		BctClient.GET("/rest/product/coupon", location(latitude, longitude), Handlers.list(callback, Product::new));
	}

	/**搜索商品
	 * @param keyword 关键字
	 * @param coordinate "纬度,经度"
	 * @param page 页码, from 1
	 * @param callback onSuccess gets the answer JSONObject, with the "data" array and "pages"
	 */
	public static void searchProduct(String keyword, String coordinate, int page, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		// Unlike the nearby lists, the position goes as one "coordinate" string, e.g.
		// "31.2,121.5", latitude first.
		params.put("coordinate", coordinate);
		params.put("page", page);
		// Passing null instead of a constructor leaves the answer unparsed, so paging across
		// "pages" is left to the caller.
		BctClient.GET("/rest/product/search", params, Handlers.object(callback, null));
	}
}
