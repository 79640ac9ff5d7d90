// Part of the stand-in for the shop's REST backend: the JSON shapes the app's sdk classes read
// (customer, address, shop, category, product, cart, red packet, order, order group, sender),
// each computed from the Store at answer time.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Address;
import stubserver.Store.Category;
import stubserver.Store.Customer;
import stubserver.Store.Group;
import stubserver.Store.Line;
import stubserver.Store.Order;
import stubserver.Store.Packet;
import stubserver.Store.Product;
import stubserver.Store.Supplier;

final class Views {

	private Views() {
	}

	/** An object of key, value pairs. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** The seed holds no pictures: an item's thumbnail is the placeholder of its kind (kind.png beside this class). */
	static JSONObject thumb(String base, String kind, Object key) {
		String url = base + "/files/" + kind + ".png";
		return obj("small", url, "medium", url);
	}

	static JSONObject avatar(Customer c, String base) {
		if (c.photo != null) {
			String url = base + "/files/" + c.photo;
			return obj("small", url, "medium", url);
		}
		return thumb(base, "avatar", "default");
	}

	// ---- customer ----

	static JSONObject customer(Store s, Customer c, String base) {
		return obj("id", c.id, "name", c.name, "telephone", c.telephone, "username", c.telephone,
				"thumbnail", avatar(c, base), "is_sender", c.sender ? 1 : 0,
				"sender_price", c.sender ? Store.money(c.senderPrice) : 0, "sender_free", c.senderFree ? 1 : 0,
				"supplier_num", s.supplierNum(c));
	}

	/** GET /rest/customer/me: the customer plus the order, sender and news counters. */
	static JSONObject me(Store s, Customer c, String base) {
		JSONObject o = customer(s, c, base);
		int noReceive = s.buyerOrders(c, "unreceive", false).size();
		put(o, "order", obj("no_pay", s.buyerOrders(c, "unpayed", false).size(),
				"no_ship", s.buyerOrders(c, "unship", false).size(),
				"no_receive", noReceive,
				"finish", s.buyerOrders(c, "finish", false).size(),
				"no_comment", s.buyerOrders(c, "uncomment", false).size()));
		int grabs = s.grabList(c).size();
		put(o, "sender", obj("no_ship", s.senderOrders(c, 0, false).size(),
				"finish", s.senderOrders(c, 1, false).size(), "grabs", grabs));
		put(o, "news", obj("no_pay", s.buyerOrders(c, "unpayed", true).size(),
				"no_ship", s.buyerOrders(c, "unship", true).size(),
				"no_receive", s.buyerOrders(c, "unreceive", true).size(),
				"finish", s.buyerOrders(c, "finish", true).size(),
				"no_comment", s.buyerOrders(c, "uncomment", true).size(),
				"sender_finish", s.senderOrders(c, 1, true).size(),
				"sender_grabs", grabs, "sender_refund", s.refundsFor(c).size()));
		return o;
	}

	static JSONObject address(Address a) {
		return obj("id", a.id, "name", a.name, "telephone", a.telephone, "address", a.address);
	}

	// ---- catalogue ----

	static JSONObject category(Category c, String base) {
		return obj("category_id", c.id, "name", c.name, "thumbnail", thumb(base, "category", c.id));
	}

	static JSONObject supplier(Store s, Supplier x, double lat, double lng, String base) {
		return obj("id", x.id, "name", x.name, "address", x.address,
				"distance", Store.distance(lat, lng, x.lat, x.lng), "hot", s.hot(x.id),
				"thumbnail", thumb(base, "shop", x.id), "latitude", x.lat, "longitude", x.lng);
	}

	static JSONObject product(Store s, Product p, String base) {
		Supplier x = s.suppliers.get(p.supplierId);
		return obj("id", p.id, "product_id", p.id, "name", p.name, "desc", p.desc, "intro", p.intro,
				"price", p.price, "hot", s.hot(p.supplierId), "supplier_id", p.supplierId,
				"supplier_name", x.name, "category_id", p.categoryId, "thumbnail", thumb(base, "product", p.id));
	}

	static JSONArray products(Store s, Iterable<Product> list, String base, int max) {
		JSONArray a = new JSONArray();
		for (Product p : list) {
			if (a.length() >= max) {
				break;
			}
			a.put(product(s, p, base));
		}
		return a;
	}

	// ---- cart ----

	static JSONObject cart(Store s, Customer c, String base) {
		JSONArray lines = new JSONArray();
		int count = 0;
		double total = 0;
		for (Store.CartLine l : s.cartOf(c.id)) {
			Product p = s.products.get(l.productId);
			lines.put(obj("id", l.id, "product_id", p.id, "name", p.name, "price", p.price, "qty", l.qty,
					"category_id", p.categoryId, "supplier_id", p.supplierId,
					"thumbnail", thumb(base, "product", p.id)));
			count += l.qty;
			total += p.price * l.qty;
		}
		return obj("count", count, "total", Store.money(total), "products", lines);
	}

	// ---- red packets ----

	static JSONObject packet(Store s, Packet p) {
		int status = s.packetStatus(p);
		return obj("id", p.id, "money", p.money, "status", status, "state_name", Store.PACKET_NAMES[status],
				"start_time", p.start, "end_time", p.end);
	}

	// ---- orders ----

	static JSONObject order(Store s, Order o, Customer viewer, String base) {
		Group g = s.groups.get(o.groupId);
		Supplier x = s.suppliers.get(o.supplierId);
		Customer sender = o.shippingId != 0 ? s.customers.get(o.shippingId) : null;
		Customer buyer = s.customers.get(o.buyerId);
		double senderTotal = 0;
		if (sender != null) {
			senderTotal = o.shippingFee;
		} else if (viewer != null && viewer.sender && viewer.id != o.buyerId) {
			senderTotal = Store.fee(viewer, buyer);
		}
		JSONArray lines = new JSONArray();
		for (Line l : o.lines) {
			lines.put(obj("id", l.productId, "name", l.name, "price", l.price, "qty", l.qty,
					"supplier_name", x.name, "comments_count", l.commented ? 1 : 0,
					"thumbnail", thumb(base, "product", l.productId)));
		}
		double amount = Store.orderAmount(o);
		String orderStatusName = o.refundStatus == Store.REFUND_DENIAL ? "退款失败" : Store.ORDER_NAMES[o.orderStatus];
		return obj("id", o.id, "sn", o.sn, "group_id", o.groupId, "group_sn", g.sn,
				"add_time", o.time, "add_time_format", Store.format(o.time),
				"pay_status", o.payStatus, "pay_status_name", Store.PAY_NAMES[o.payStatus], "pay_name", o.payName,
				"pay_time", o.payTime,
				"ship_status", o.shipStatus, "ship_status_name", Store.SHIP_NAMES[o.shipStatus],
				"ship_received_time", o.receivedTime,
				"order_status", o.orderStatus, "order_status_name", orderStatusName,
				"refund_status", o.refundStatus, "refund_status_name", Store.REFUND_NAMES[o.refundStatus],
				"refund_time", o.refundTime, "refund_remark", o.remark,
				"product_amount", Store.productAmount(o), "shipping_fee", sender != null ? o.shippingFee : 0,
				"order_amount", amount, "amount", amount, "sender_total", senderTotal,
				"shipping_id", o.shippingId, "sender_name", sender != null ? sender.name : "",
				"sender_telephone", sender != null ? sender.telephone : "",
				"consignee", o.consignee, "telephone", o.telephone, "address", o.address,
				"postscript", o.postscript, "supplier_id", o.supplierId, "supplier_name", x.name,
				"buyer_name", buyer.name, "products", lines);
	}

	static JSONObject group(Store s, Group g, Customer viewer, String base) {
		double productTotal = 0, shipTotal = 0;
		JSONArray list = new JSONArray();
		for (Order o : s.ordersOf(g)) {
			if (!g.cancelled && o.orderStatus == Store.ORDER_CANCELED) {
				continue;
			}
			productTotal += Store.productAmount(o);
			shipTotal += o.shippingId != 0 ? o.shippingFee : 0;
			list.put(order(s, o, viewer, base));
		}
		double amount = Math.max(0, productTotal + shipTotal - g.couponMoney);
		return obj("id", g.id, "group_sn", g.sn, "product_total", Store.money(productTotal),
				"ship_total", Store.money(shipTotal), "coupon_id", g.couponId, "coupon_money", g.couponMoney,
				"amount", Store.money(amount), "add_time", g.time, "cancelled", g.cancelled ? 1 : 0,
				"receiver", obj("consignee", g.consignee, "telephone", g.telephone, "address", g.address),
				"orders", list);
	}

	// ---- senders ----

	/**
	 * A sender as Sender.java reads it, seen by buyer (whose discount and follow apply; null for
	 * none) from the point lat/lng.
	 */
	static JSONObject sender(Store s, Customer c, Customer buyer, double lat, double lng, String base) {
		boolean follows = buyer != null && c.follows.containsKey(buyer.id);
		double d = buyer == null ? 0 : Store.discount(c, buyer);
		double zhe = d > 0 && d < 10 ? d : 10;
		int distance = c.lat == 0 && c.lng == 0 ? 0 : Store.distance(lat, lng, c.lat, c.lng);
		return obj("id", c.id, "name", c.name, "telephone", c.telephone, "username", c.telephone,
				"thumbnail", avatar(c, base), "sender_price", Store.fee(c, buyer), "sender_free", c.senderFree ? 1 : 0,
				"like", c.likes, "unsend", s.unsend(c), "distance", distance, "follow", follows ? 1 : 0,
				"discount", zhe, "shipping_discount", zhe / 10);
	}
}
