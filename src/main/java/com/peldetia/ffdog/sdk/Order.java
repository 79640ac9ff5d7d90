/*
 * Model of one supplier's order as the order screens read it, with the static calls for the order
 * life cycle. Those calls make an order group from the cart, list orders, read one order, cancel a
 * group, confirm receipt, praise the sender, request and settle refunds, and comment on products.
 * Each call goes through BctClient with a Handlers factory. Lists are parsed into Orders and
 * generateOrder into an OrderGroup, while the other calls hand the raw answer object to onSuccess.
 * An Order comes either from JSON or, for the payment screen's coupon row, from the three-argument
 * constructor.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单 (one order of one supplier; an OrderGroup holds the orders made from one cart).
 * Serializable: RefundOrder hands it to ReFundDetailAcitity as the "order" extra.
 * Status codes follow {@link net.sourceforge.gallarel.Constants} (pay 1 未付款, 2 已付款; ship
 * 1 未发货, 3 已发货, 4 已收货), which is what the order screens compare against; the 0-based
 * {@link StatusConstant} values are not what the order screens test.
 */
public class Order implements Serializable {

	/**
	 * A fixed value, so an order carried in an Intent still reads back after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/** 订单总额 (product_amount + shipping_fee) */
	public float amount;
	/**
	 * True only for the extra row PayDetailsActivity appends for a coupon; such a row carries
	 * nothing but redpacket and shipping_id.
	 */
	public boolean isRedPacket = false;
	/** 红包金额, set only on the red packet row */
	public float redpacket;
	/** 送货人(customer)id, 0 while no sender is confirmed */
	public int shipping_id;

	private int id;
	private String sn;
	private int group_id;
	private String group_sn;
	/** 下单时间, unix seconds */
	private long add_time;
	private String add_time_format;
	private int pay_status;
	private String pay_status_name;
	private String pay_name;
	/** unix seconds, 0 while unpaid */
	private long pay_time;
	private int ship_status;
	private String ship_status_name;
	/** unix seconds, 0 until the buyer confirms receipt */
	private long ship_received_time;
	private String order_status_name;
	private int refund_status;
	private String refund_status_name;
	/** unix seconds, 0 until a refund is settled */
	private long refund_time;
	private float order_amount;
	private float product_amount;
	private float shipping_fee;
	private float sender_total;
	private String consignee;
	private String telephone;
	private String address;
	private String sender_name;
	private String sender_telephone;
	private String supplier_name;
	/**
	 * Both constructors set this to an ArrayList, so it is never null, even on the coupon row.
	 */
	private List<OrderProduct> products;

	/**
	 * The red packet row of PayDetailsActivity. A nonzero shipping_id lets the row pass the
	 * "every order has a sender" check before payment.
	 */
	public Order(float redpacket, boolean isRedPacket, int shipping_id) {
		// Every field except these three keeps its default on the coupon row, so amount stays 0
		// and the coupon value sits only in redpacket.
		this.redpacket = redpacket;
		this.isRedPacket = isRedPacket;
		this.shipping_id = shipping_id;
		this.products = new ArrayList<OrderProduct>();
	}

	/**
	 * isRedPacket stays false and redpacket stays 0 here, because no JSON key feeds them.
	 */
	public Order(JSONObject json) {
		this.id = JSONHelper.getInt(json, "id");
		// Text fields read as "" when missing, never null, so screens can show them directly.
		this.sn = JSONHelper.getString(json, "sn");
		this.group_id = JSONHelper.getInt(json, "group_id");
		this.group_sn = JSONHelper.getString(json, "group_sn");
		// Times are read through getInt, so they are limited to int range before being widened to
		// long.
		this.add_time = JSONHelper.getInt(json, "add_time");
		this.add_time_format = JSONHelper.getString(json, "add_time_format");
		// Each status is kept as the raw int code beside the name the server supplies, for example
		// pay_status beside pay_status_name.
		this.pay_status = JSONHelper.getInt(json, "pay_status");
		this.pay_status_name = JSONHelper.getString(json, "pay_status_name");
		this.pay_name = JSONHelper.getString(json, "pay_name");
		this.pay_time = JSONHelper.getInt(json, "pay_time");
		this.ship_status = JSONHelper.getInt(json, "ship_status");
		this.ship_status_name = JSONHelper.getString(json, "ship_status_name");
		this.ship_received_time = JSONHelper.getInt(json, "ship_received_time");
		this.order_status_name = JSONHelper.getString(json, "order_status_name");
		this.refund_status = JSONHelper.getInt(json, "refund_status");
		this.refund_status_name = JSONHelper.getString(json, "refund_status_name");
		this.refund_time = JSONHelper.getInt(json, "refund_time");
		this.order_amount = JSONHelper.getFloat(json, "order_amount");
		this.product_amount = JSONHelper.getFloat(json, "product_amount");
		this.shipping_fee = JSONHelper.getFloat(json, "shipping_fee");
		this.sender_total = JSONHelper.getFloat(json, "sender_total");
		// amount is taken as sent; it is not recomputed here from product_amount and shipping_fee.
		this.amount = JSONHelper.getFloat(json, "amount");
		this.shipping_id = JSONHelper.getInt(json, "shipping_id");
		this.consignee = JSONHelper.getString(json, "consignee");
		this.telephone = JSONHelper.getString(json, "telephone");
		this.address = JSONHelper.getString(json, "address");
		this.sender_name = JSONHelper.getString(json, "sender_name");
		this.sender_telephone = JSONHelper.getString(json, "sender_telephone");
		this.supplier_name = JSONHelper.getString(json, "supplier_name");
		// An ArrayList, so the order stays serializable.
		this.products = new ArrayList<OrderProduct>();
		JSONArray array = JSONHelper.getJSONArray(json, "products");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Each element becomes an OrderProduct; an element that is not an object reaches
				// its constructor as null.
				products.add(new OrderProduct(JSONHelper.getJSONObject(array, i)));
			}
		}
	}

	public int getId() {
		return id;
	}

	public String getSn() {
		return sn;
	}

	public int getGroup_id() {
		return group_id;
	}

	public String getGroup_sn() {
		return group_sn;
	}

	/** 下单时间 in unix seconds; callers multiply by 1000L for java.sql.Date. */
	public long getCreateTime() {
		return add_time;
	}

	public String getAdd_time_format() {
		return add_time_format;
	}

	public int getPay_status() {
		return pay_status;
	}

	public String getPay_status_name() {
		return pay_status_name;
	}

	public String getPay_name() {
		return pay_name;
	}

	public long getPay_time() {
		return pay_time;
	}

	public int getShip_status() {
		return ship_status;
	}

	public String getShip_status_name() {
		return ship_status_name;
	}

	public long getShip_received_time() {
		return ship_received_time;
	}

	public String getOrder_status_name() {
		return order_status_name;
	}

	public int getRefund_status() {
		return refund_status;
	}

	/**
	 * Changes only this copy; nothing is sent to the server.
	 */
	public void setRefund_status(int refund_status) {
		this.refund_status = refund_status;
	}

	public String getRefund_status_name() {
		return refund_status_name;
	}

	public void setRefund_status_name(String refund_status_name) {
		this.refund_status_name = refund_status_name;
	}

	public long getRefund_time() {
		return refund_time;
	}

	public float getOrder_amount() {
		return order_amount;
	}

	public float getProduct_amount() {
		return product_amount;
	}

	public float getShipping_fee() {
		return shipping_fee;
	}

	public float getSender_total() {
		return sender_total;
	}

	public String getConsignee() {
		return consignee;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getAddress() {
		return address;
	}

	public String getSender_name() {
		return sender_name;
	}

	public String getSender_telephone() {
		return sender_telephone;
	}

	public String getSupplierName() {
		return supplier_name;
	}

	public List<OrderProduct> getProducts() {
		// Returns the live list, so a caller's changes to it show up in this order.
		return products;
	}

	/**生成订单: 购物车 -> 订单组
	 * @param product_ids 逗号分隔的商品id, null 为整个购物车
	 * @param address_id 收货地址id
	 * @param postscript 附言, 可为 null
	 * @param sender_id 送货人id, 0 为未指定
	 * @param coupon_id 红包id, 0 为不使用
	 * @param callback onSuccess gets the OrderGroup
	 */
	public static void generateOrder(String product_ids, int address_id, String postscript,
			int sender_id, int coupon_id, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		// A null String is left out of the request by RequestParams.
		params.put("product_ids", product_ids);
		// Ints are always sent, so 0 reaches the server as "0" for the address, sender and coupon.
		params.put("address_id", address_id);
		// An empty postscript is still sent, unlike a null one.
		params.put("postscript", postscript);
		params.put("sender_id", sender_id);
		params.put("coupon_id", coupon_id);
		// The answer is a whole group rather than one order, hence OrderGroup::new.
		BctClient.POST("/rest/sale/group", params, Handlers.object(callback, OrderGroup::new));
	}

	/**全部订单
	 * @param callback onSuccess gets an ArrayList of Order
	 */
	public static void MyOrderList(final BctClientCallback callback) {
		// Without a type field the request asks for the full list.
		BctClient.GET("/rest/sale/order", null, Handlers.list(callback, Order::new));
	}

	/**分类订单
	 * @param type unpayed, unship, unreceive, finish or uncomment
	 * @param callback onSuccess gets an ArrayList of Order
	 */
	public static void MyClassifyOrderList(String type, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		// The same path as MyOrderList; only the type query field narrows the list.
		BctClient.GET("/rest/sale/order", params, Handlers.list(callback, Order::new));
	}

	/**订单详情 (also marks the order read)
	 * @param id 订单id
	 * @param callback onSuccess gets the response JSONObject itself; callers build new Order(obj)
	 */
	public static void getOrderInfo(int id, final BctClientCallback callback) {
		BctClient.GET("/rest/sale/order/" + id, null, Handlers.object(callback, null));
	}

	/**取消订单 (the whole group)
	 * @param group_sn 订单组编号
	 * @param callback
	 */
	public static void cancelOrder(String group_sn, final BctClientCallback callback) {
		// The path takes the group's sn text, as given by getGroup_sn, not a numeric id.
		BctClient.DELETE("/rest/sale/group/" + group_sn, Handlers.object(callback, null));
	}

	/**确认收货
	 * @param id 订单id
	 * @param callback
	 */
	public static void receivedOrder(int id, final BctClientCallback callback) {
		// A PUT with no body; the order id in the path is the only input.
		BctClient.PUT("/rest/sale/order/" + id + "/receive", null, Handlers.object(callback, null));
	}

	/**给送货员点赞
	 * @param id 订单id
	 * @param callback
	 */
	public static void praise(int id, final BctClientCallback callback) {
		BctClient.POST("/rest/sale/order/" + id + "/praise", null, Handlers.object(callback, null));
	}

	/**申请退款
	 * @param id 订单id
	 * @param remark 退款原因
	 * @param callback
	 */
	public static void refund(int id, String remark, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("remark", remark);
		// remark travels in the POST body, and the order id in the path.
		BctClient.POST("/rest/sale/order/" + id + "/refund", params, Handlers.object(callback, null));
	}

	/**送货员同意退款
	 * @param id 订单id
	 * @param callback
	 */
	public static void confirmRefund(int id, final BctClientCallback callback) {
		// The same refund path takes three verbs: POST to request a refund, PUT to agree to it and
		// DELETE to refuse it.
		BctClient.PUT("/rest/sale/order/" + id + "/refund", null, Handlers.object(callback, null));
	}

	/**送货员拒绝退款
	 * @param id 订单id
	 * @param callback
	 */
	public static void declineRefund(int id, final BctClientCallback callback) {
		BctClient.DELETE("/rest/sale/order/" + id + "/refund", Handlers.object(callback, null));
	}

	/**评论订单中的商品
	 * @param order_id 订单id
	 * @param product_id 商品id (OrderProduct.getId)
	 * @param content 评论内容
	 * @param callback
	 */
	public static void comment(int order_id, int product_id, String content, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		// product_id selects which product of the order the comment is for, while the order id
		// stays in the path.
		params.put("product_id", product_id);
		params.put("content", content);
		BctClient.POST("/rest/sale/order/" + order_id + "/comment", params, Handlers.object(callback, null));
	}

	/**退款订单 (送货员待处理的退款申请)
	 * @param callback onSuccess gets an ArrayList of Order
	 */
	public static void getRefundOrderList(final BctClientCallback callback) {
		// A separate path from the order lists, whose answer is parsed into Orders in the same
		// way.
		BctClient.GET("/rest/sale/refund", null, Handlers.list(callback, Order::new));
	}
}
