/*
 * Parses the order and sender counters from /rest/customer/me into strings, and fetches them with
 * getOrderCount. The constructor reads order keys only when the nested order object is present,
 * and sender keys only when sender is present; otherwise those fields stay null. The fetch uses
 * the plain library handler, whose start, finish and failure hooks here do not call the callback,
 * so only success reaches it.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderCount {
	private String no_pay;

	private String no_ship;

	private String no_recive;

	private String finish;
	private String sender_finish;
	private String sender_no_ship;
	private String no_comment;
	private String grabs;
	/**
	 * grabs has a getter but no setter and is set only by the constructor.
	 */
	public String getGrabs() {
		return grabs;
	}
	public String getSender_no_ship() {
		return sender_no_ship;
	}

	public void setSender_no_ship(String sender_no_ship) {
		this.sender_no_ship = sender_no_ship;
	}

	public String getSender_finish() {
		return sender_finish;
	}

	public void setSender_finish(String sender_finish) {
		this.sender_finish = sender_finish;
	}

	public String getNo_pay() {
		return no_pay;
	}

	public void setNo_pay(String no_pay) {
		this.no_pay = no_pay;
	}

	public String getNo_ship() {
		return no_ship;
	}

	public void setNo_ship(String no_ship) {
		this.no_ship = no_ship;
	}

	public String getNo_recive() {
		return no_recive;
	}

	public void setNo_recive(String no_recive) {
		this.no_recive = no_recive;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public String getNo_comment() {
		return no_comment;
	}

	public void setNo_comment(String no_comment) {
		this.no_comment = no_comment;
	}

	public OrderCount(JSONObject json) {
		JSONObject order = JSONHelper.getJSONObject(json, "order");
		// If the reply has no order object, no_pay, no_comment, no_recive, no_ship and finish
		// remain null rather than holding a default string.
		if (order != null) {
			this.no_pay = JSONHelper.getString(order, "no_pay");
			this.no_comment = JSONHelper.getString(order, "no_comment");
			this.no_recive = JSONHelper.getString(order, "no_receive");
			this.no_ship = JSONHelper.getString(order, "no_ship");
			this.finish = JSONHelper.getString(order, "finish");
		}

		// Sender counters are read independently, so a reply that has sender but no order still
		// fills sender_finish, sender_no_ship and grabs.
		JSONObject sender = JSONHelper.getJSONObject(json, "sender");
		if (sender != null) {
			this.sender_finish = JSONHelper.getString(sender, "finish");
			this.sender_no_ship = JSONHelper.getString(sender, "no_ship");
			this.grabs = JSONHelper.getString(sender, "grabs");
		}

	}

	/**
	 * 获取订单状态数量
	 * @param callback
	 */
	public static void getOrderCount(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/me", null, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				OrderCount count = new OrderCount(response);
				callback.onSuccess(count);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
}
