package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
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
		this.productId = JSONHelper.getInt(json, "product_id");
		this.name = JSONHelper.getString(json, "name");
		this.price = JSONHelper.getFloat(json, "price");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
	}

	/**我的收藏
	 * @param callback onSuccess gets a List of Favorite, newest first
	 */
	public static void getList(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/favorite", null, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<Favorite> favorites = new ArrayList<Favorite>();
				for (int i = 0; i < response.length(); i++) {
					favorites.add(new Favorite(JSONHelper.getJSONObject(response, i)));
				}
				callback.onSuccess(favorites);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}

	/**收藏商品
	 * @param productId 商品id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void addFavorite(int productId, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("product_id", productId);
		BctClient.POST("/rest/customer/favorite", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}

	/**取消收藏
	 * @param productId 商品id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void removeFavorite(int productId, final BctClientCallback callback) {
		BctClient.DELETE("/rest/customer/favorite/" + productId, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}
}
