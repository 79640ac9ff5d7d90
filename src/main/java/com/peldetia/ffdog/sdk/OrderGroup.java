/*
 * Parses one order group from the server's JSON and fetches it by group number. The constructor
 * copies the money totals as sent, builds the Receiver, and turns each element of the "orders"
 * array into an Order, kept in array order. getPayGroupDetails passes that constructor to
 * Handlers.object, so the pay screen gets a ready OrderGroup.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单组: the orders made from one cart in one go (one order per supplier), paid together by
 * group_sn.
 */
public class OrderGroup {
	private int id;
	/** 订单组编号, what the payment screens pay */
	private String group_sn;
	/** 应付总额: product_total + ship_total - coupon_money, never below 0 */
	private float amount;
	private float productTotal;
	private float shipTotal;
	/** 红包(优惠券)金额, 0 when none was used */
	public float coupon_money;
	private Receiver receiver;
	private List<Order> orders;

	public OrderGroup(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		this.group_sn = JSONHelper.getString(json, "group_sn");
		// Taken as sent; the constructor never recomputes it from productTotal, shipTotal and
		// coupon_money.
		this.amount = JSONHelper.getFloat(json, "amount");
		this.productTotal = JSONHelper.getFloat(json, "product_total");
		this.shipTotal = JSONHelper.getFloat(json, "ship_total");
		this.coupon_money = JSONHelper.getFloat(json, "coupon_money");
		this.receiver = new Receiver(JSONHelper.getJSONObject(json, "receiver"));
		// An ArrayList: PayDetailsActivity appends its red packet row to this very list.
		this.orders = new ArrayList<Order>();
		JSONArray array = JSONHelper.getJSONArray(json, "orders");
		// A missing "orders" array leaves the list empty instead of failing.
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				orders.add(new Order(JSONHelper.getJSONObject(array, i)));
			}
		}
	}

	public int getId() {
		return id;
	}

	public String getGroup_sn() {
		return group_sn;
	}

	public float getAmount() {
		return amount;
	}

	public float getProductTotal() {
		return productTotal;
	}

	public float getShipTotal() {
		return shipTotal;
	}

	public Receiver getReceiver() {
		return receiver;
	}

	public List<Order> getOrders() {
		return orders;
	}

	/**待支付订单组详情
	 * @param group_sn 订单组编号
	 * @param callback onSuccess gets the OrderGroup
	 */
	public static void getPayGroupDetails(String group_sn, final BctClientCallback callback) {
		// group_sn is joined into the path as it stands, e.g. "G123" gives /rest/sale/group/G123.
		BctClient.GET("/rest/sale/group/" + group_sn, null, Handlers.object(callback, OrderGroup::new));
	}
}
