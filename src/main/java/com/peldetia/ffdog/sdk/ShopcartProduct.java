/*
 * Parses a product row used both in the cart and on a shop's page, and wraps the calls for both.
 * Cart rows change through delete and updateQty, which target the line id and return the whole
 * Shopcart. Shop rows come from getCategory, getCategoryProduct and getSupProduct. To change a
 * quantity, call setQty first and then updateQty, which sends the stored value.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车商品, and the rows of a shop's own page (its categories and its products). In the cart id
 * is the cart line, which delete and updateQty name; product_id is always the product.
 */
public class ShopcartProduct {

	/** Name of the row getCategory puts first; ShopActivity shows all products for row 0. */
	public static final String ALL_CATEGORY = "全部";

	private int id;
	private int product_id;
	private String name;
	private float price;
	private int qty;
	private int category_id;
	private Thumbnail thumbnail;

	public ShopcartProduct(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.product_id = JSONHelper.getInt(json, "product_id");
		this.name = JSONHelper.getString(json, "name");
		this.price = JSONHelper.getFloat(json, "price");
		this.qty = JSONHelper.getInt(json, "qty");
		this.category_id = JSONHelper.getInt(json, "category_id");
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

	public float getPrice() {
		return price;
	}

	public int getQty() {
		return qty;
	}

	/** Local only; updateQty sends it. */
	public void setQty(int qty) {
		this.qty = qty;
	}

	public int getCategory_id() {
		return category_id;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	/**从购物车删除这一行
	 * @param callback onSuccess gets the Shopcart left
	 */
	public void delete(final BctClientCallback callback) {
		// DELETE takes no params; the line id in the path is all it sends.
		BctClient.DELETE("/rest/customer/cart/" + id, Handlers.object(callback, Shopcart::new));
	}

	/**把这一行的数量改为 getQty()
	 * @param callback onSuccess gets the updated Shopcart
	 */
	public void updateQty(final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("qty", qty);
		// qty is sent as an absolute value: setQty(4) then updateQty asks for 4, not 4 more.
		BctClient.PUT("/rest/customer/cart/" + id, params, Handlers.object(callback, Shopcart::new));
	}

	/**店铺的商品分类
	 * @param supplier_id 店铺id
	 * @param callback onSuccess gets a List of ShopcartProduct: the ALL_CATEGORY row, then one per
	 * category (category_id and name)
	 */
	public static void getCategory(int supplier_id, final BctClientCallback callback) {
		// Uses its own Forwarding handler instead of Handlers.list, because a made-up first row
		// must be added before the callback sees the list.
		BctClient.GET("/rest/supplier/" + supplier_id + "/category", null, new Handlers.Forwarding(callback) {
			@Override
			public void onStart() {
				// Start and finish are forwarded to the caller unchanged.
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<ShopcartProduct> products = new ArrayList<ShopcartProduct>();
				// This row is built from no JSON and gets only its name set, so the list has one
				// more entry than the response: 3 categories give 4 rows, with row 0 meaning all
				// products.
				ShopcartProduct all = new ShopcartProduct(null);
				all.name = ALL_CATEGORY;
				products.add(all);
				for (int i = 0; i < response.length(); i++) {
					products.add(new ShopcartProduct(JSONHelper.getJSONObject(response, i)));
				}
				callback.onSuccess(products);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Only the response text reaches the caller; the status code and throwable are
				// dropped.
				callback.onFailure(responseString);
			}
		});
	}

	/**店铺某分类的商品
	 * @param supplier_id 店铺id
	 * @param category_id 分类id
	 * @param callback onSuccess gets a List of ShopcartProduct
	 */
	public static void getCategoryProduct(int supplier_id, int category_id, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("category_id", category_id);
		// Same path as getSupProduct; only the category_id parameter narrows it.
		BctClient.GET("/rest/supplier/" + supplier_id + "/product", params, Handlers.list(callback, ShopcartProduct::new));
	}

	/**店铺的全部商品
	 * @param supplier_id 店铺id
	 * @param callback onSuccess gets a List of ShopcartProduct
	 */
	public static void getSupProduct(int supplier_id, final BctClientCallback callback) {
		// Sent without category_id, so the whole shop's list comes back; this is what row 0 of
		// getCategory stands for.
		BctClient.GET("/rest/supplier/" + supplier_id + "/product", null, Handlers.list(callback, ShopcartProduct::new));
	}
}
