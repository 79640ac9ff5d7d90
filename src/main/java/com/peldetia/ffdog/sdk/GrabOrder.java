/*
 * Model of an order open for grabbing, with the calls around it: list what can be grabbed, grab
 * one by its grab id, publish a cart group's orders and confirm a sender. Only getList parses
 * models; the other three calls hand the raw answer object to onSuccess.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 抢单: an order open to senders. The buyer's new orders are published with generate, senders
 * grab them, and the buyer confirms one of the senders that grabbed (confirmSender).
 */
public class GrabOrder {
	/** 收货地址 */
	public String address;
	/** 订单id (GradDetailActivity loads it with Order.getOrderInfo) */
	public int order_id;
	/** 订单金额 */
	public float oreder_amount;
	public String supplier_name;
	/** 抢单id, what grab sends */
	private int grabId;
	private Thumbnail thumbnail;

	public GrabOrder(JSONObject json) {
		// The answer object's own id is the grab id, kept apart from order_id, which names the
		// order itself.
		this.grabId = JSONHelper.getInt(json, "id");
		this.order_id = JSONHelper.getInt(json, "order_id");
		// Read from the key order_amount into the field oreder_amount.
		this.oreder_amount = JSONHelper.getFloat(json, "order_amount");
		this.supplier_name = JSONHelper.getString(json, "supplier_name");
		this.address = JSONHelper.getString(json, "address");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
	}

	public int getGrabId() {
		return grabId;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	/**可抢订单列表
	 * @param callback onSuccess gets an ArrayList of GrabOrder (GrabFragment removes rows from it)
	 */
	public static void getList(final BctClientCallback callback) {
		BctClient.GET("/rest/sale/grab", null, Handlers.list(callback, GrabOrder::new));
	}

	/**抢单
	 * @param id 抢单id (getGrabId)
	 * @param callback
	 */
	public static void grab(int id, final BctClientCallback callback) {
		// The grab id goes in the path, and the POST carries no body.
		BctClient.POST("/rest/sale/grab/" + id, null, Handlers.object(callback, null));
	}

	/**发布订单组的订单供送货员抢单
	 * @param group_id 订单组id
	 * @param callback
	 */
	public static void generate(int group_id, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("group_id", group_id);
		// The same path as getList, but a POST carrying group_id publishes orders instead of
		// listing them.
		BctClient.POST("/rest/sale/grab", params, Handlers.object(callback, null));
	}

	/**买家确认送货人
	 * @param grad_id Sender.grad_id from Sender.getSelectSender
	 * @param callback
	 */
	public static void confirmSender(int grad_id, final BctClientCallback callback) {
		BctClient.POST("/rest/sale/order/grad/" + grad_id + "/confirm", null, Handlers.object(callback, null));
	}
}
