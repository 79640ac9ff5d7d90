/*
 * Adds the sender screens' list, detail and delivery confirmation calls on top of Order's parsing.
 * The list and detail calls pass SenderOrder::new, so their results are SenderOrders. confirmOrder
 * sends a PUT and leaves the answer unparsed.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 送货员的订单: an Order seen by the sender confirmed on it. Same JSON shape as Order.
 */
public class SenderOrder extends Order {

	private static final long serialVersionUID = 1L;

	public SenderOrder(JSONObject json) {
		super(json);
	}

	/** 下单时间, unix seconds */
	public long getAdd_time() {
		// Returns exactly getCreateTime(), under the add_time name.
		return getCreateTime();
	}

	/** 订单总额, the same value as the amount field */
	public float getAmount() {
		return amount;
	}

	/**送货员订单列表
	 * @param status 0 未发货, 1 已完成
	 * @param callback onSuccess gets an ArrayList of SenderOrder
	 */
	public static void getOrders(int status, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("status", status);
		// status goes out as a query parameter; values other than 0 and 1 are passed through
		// unchecked.
		BctClient.GET("/rest/sale/ship", params, Handlers.list(callback, SenderOrder::new));
	}

	/**送货员订单详情
	 * @param id 订单id
	 * @param callback onSuccess gets the SenderOrder
	 */
	public static void orderDes(int id, final BctClientCallback callback) {
		BctClient.GET("/rest/sale/ship/" + id, null, Handlers.object(callback, SenderOrder::new));
	}

	/**送货员确认送达(发货)
	 * @param id 订单id
	 * @param callback
	 */
	public static void confirmOrder(int id, final BctClientCallback callback) {
		// PUT with no body; the order id in the path selects the order.
		BctClient.PUT("/rest/sale/ship/" + id + "/confirm", null, Handlers.object(callback, null));
	}
}
