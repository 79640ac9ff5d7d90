/*
 * Parses a red packet from JSON and wraps the three red packet calls. getMyPacket hands over the
 * customer's packets as a raw array, and hasRedPacket parses the current activity with the
 * constructor. receivePacket then posts that activity's id and parses the packet now held, so it
 * needs an id from an earlier hasRedPacket.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import org.json.JSONObject;

/**
 * 红包. One class for two things: a red packet the customer holds (getMyPacket, the one chosen for
 * an order, whose id goes out as coupon_id) and the red packet activity on the home page
 * (hasRedPacket, whose id receivePacket takes).
 */
public class RedPacket {

	/** 红包id (活动id for hasRedPacket) */
	public int id;
	/** 金额 */
	public float money;
	/**
	 * Customer's packets: 0 已过期, 1 未使用, 2 使用中, 3 已使用. Activity: 1 可领取, anything else
	 * not.
	 */
	public int status;
	/** 状态名称 */
	public String stateName;
	/** 有效期起止, unix seconds */
	public long startTime;
	public long endTime;
	/** Drawable the list screens pick by status; never read from JSON. */
	public int icon;

	public RedPacket(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.money = JSONHelper.getFloat(json, "money");
		this.status = JSONHelper.getInt(json, "status");
		this.stateName = JSONHelper.getString(json, "state_name");
		// start_time and end_time are read as int and widened to long.
		this.startTime = JSONHelper.getInt(json, "start_time");
		this.endTime = JSONHelper.getInt(json, "end_time");
	}

	/**我的红包
	 * The screens sort the entries by status themselves, so the array goes to the callback as it
	 * came.
	 * @param callback onSuccess gets the JSONArray
	 */
	public static void getMyPacket(final BctClientCallback callback) {
		// null in place of a constructor keeps the array raw; no RedPacket objects are built here.
		BctClient.GET("/rest/customer/redpacket", null, Handlers.list(callback, null));
	}

	/**当前红包活动
	 * @param callback onSuccess gets a RedPacket whose status 1 shows the home page icon
	 */
	public static void hasRedPacket(final BctClientCallback callback) {
		BctClient.GET("/rest/redpacket/current", null, Handlers.object(callback, RedPacket::new));
	}

	/**领取红包
	 * @param id 活动id, as hasRedPacket gave it
	 * @param callback onSuccess gets the RedPacket now held by the customer
	 */
	public static void receivePacket(int id, final BctClientCallback callback) {
		// POST with no body: the activity id in the path is all the server gets.
		BctClient.POST("/rest/redpacket/" + id + "/receive", null, Handlers.object(callback, RedPacket::new));
	}
}
