/*
 * Holds order and sender counters plus a content string, all parsed from one JSON object, and
 * provides two fetch methods. getSysInfo reads /rest/customer/message as an array and builds one
 * Info per element, while getOrderStatistics reads /rest/customer/me as a single object. The
 * constructor reads the nested order and sender objects, and the counters are kept as strings, not
 * numbers.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Info {
	/**
	 * These "0" initial values are always replaced, since the constructor assigns every counter
	 * field from the JSON.
	 */
	private String no_pay = "0";

	private String no_ship = "0";

	private String no_recive = "0";

	private String finish = "0";

	private String sender_finish = "0";

	private String sender_no_ship = "0";

	private String no_comment = "0";

	/**
	 * Final and without a setter, so it keeps the sender grabs value read at construction.
	 */
	private final String grabs;

	private String content;

	public Info(JSONObject json) {
		this.content = JSONHelper.getString(json,
				"content");
		// Unlike OrderCount, which skips absent nested objects, this constructor passes order
		// straight to JSONHelper, so JSONHelper's handling of a missing object decides the result.
		JSONObject order = JSONHelper.getJSONObject(json, "order");
		this.no_pay = JSONHelper.getString(order, "no_pay");
		this.no_comment = JSONHelper.getString(order, "no_comment");
		this.finish = JSONHelper.getString(order, "finish");
		// The same no_receive key that OrderCount and TipsState read from /rest/customer/me.
		this.no_recive = JSONHelper.getString(order, "no_receive");
		this.no_ship = JSONHelper.getString(order, "no_ship");

		// The sender object also supplies finish and no_ship, which are kept apart from the order
		// counters that use the same key names.
		JSONObject sender = JSONHelper.getJSONObject(json, "sender");
		this.sender_finish = JSONHelper.getString(sender, "finish");
		this.sender_no_ship = JSONHelper.getString(sender, "no_ship");
		this.grabs = JSONHelper.getString(sender, "grabs");
	}
	
	public String getGrabs() {
		return grabs;
	}

	/**
	 * Every getter returns the string as it was read, such as "3"; callers must parse it if they
	 * need a number.
	 */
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

	/**
	 * Returns the value of the no_receive key; the getter name keeps the field's spelling.
	 */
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

	public String getSender_finish() {
		return sender_finish;
	}

	public void setSender_finish(String sender_finish) {
		this.sender_finish = sender_finish;
	}

	public String getSender_no_ship() {
		return sender_no_ship;
	}

	public void setSender_no_ship(String sender_no_ship) {
		this.sender_no_ship = sender_no_ship;
	}

	public String getNo_comment() {
		return no_comment;
	}

	public void setNo_comment(String no_comment) {
		this.no_comment = no_comment;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Each array element becomes an Info, in array order. Start and finish are not passed to the
	 * callback; it hears of success and failure.
	 */
	public static void getSysInfo(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/message", null, new Handlers.Forwarding(callback) {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<Info> infos = new ArrayList<Info>();
				for (int i = 0; i < response.length(); i++) {
					Info info=new Info(JSONHelper.getJSONObject(response, i));
					infos.add(info);
				}

				callback.onSuccess(infos);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}

	/**
	 * Same endpoint as OrderCount.getOrderCount, parsed as a single Info; the callback is told of
	 * success and failure.
	 */
	public static void getOrderStatistics(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/me", null, new Handlers.Forwarding(callback) {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The whole reply is parsed, with content taken from the top level and the
				// counters from its order and sender objects.
				Info info=new Info(response);
				callback.onSuccess(info);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}

		});
	}
}
