// Part of the stand-in for the shop's REST backend: the senders (送货人) — publishing orders for
// grabbing, the grab list, grabbing, the buyer's choice and confirmation of a sender, the
// sender's orders and delivery, money and bank card, bound shops, 帮兄 / 帮主 (follows and
// discounts) and the nearby sender list.
package stubserver;

import static stubserver.ShopServer.LOGIN;
import static stubserver.ShopServer.fail;
import static stubserver.Views.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.ShopServer.Req;
import stubserver.Store.Customer;
import stubserver.Store.GrabEntry;
import stubserver.Store.GrabRecord;
import stubserver.Store.Group;
import stubserver.Store.Order;
import stubserver.Store.Supplier;

final class SenderApi {

	static final String[] CARD_FIELDS = { "truename", "telephone", "bank_sn", "bank_name", "address", "province", "city" };

	private SenderApi() {
	}

	static void register(ShopServer server) {
		Store s = server.store();

		// ---- grabbing ----
		server.route("POST", "/rest/sale/grab", LOGIN, q -> {
			Group g = s.groups.get(q.integer("group_id", 0));
			if (g == null) {
				throw fail(404, "订单不存在");
			}
			if (g.buyerId != q.me.id) {
				throw fail(403, "无权操作该订单");
			}
			int open = 0;
			for (Order o : s.ordersOf(g)) {
				if (o.orderStatus == Store.ORDER_CANCELED || o.shippingId != 0 || o.payStatus != Store.PAY_UNPAYED) {
					continue;
				}
				GrabEntry e = s.entryOf(o.id);
				if (e == null) {
					e = new GrabEntry();
					e.id = s.next("grab");
					e.orderId = o.id;
					s.grabEntries.put(e.id, e);
				}
				e.open = true;
				open++;
			}
			return obj("group_id", g.id, "count", open);
		});
		server.route("GET", "/rest/sale/grab", LOGIN, q -> {
			sender(q);
			JSONArray a = new JSONArray();
			for (GrabEntry e : s.grabList(q.me)) {
				Order o = s.orders.get(e.orderId);
				a.put(obj("id", e.id, "order_id", o.id, "supplier_name", s.suppliers.get(o.supplierId).name,
						"order_amount", Store.orderAmount(o), "address", o.address, "add_time", o.time,
						"thumbnail", Views.thumb(q.base, "product", o.lines.get(0).productId)));
			}
			return a;
		});
		server.route("POST", "/rest/sale/grab/{id}", LOGIN, q -> {
			sender(q);
			GrabEntry e = s.grabEntries.get(q.id("id"));
			if (e == null) {
				throw fail(404, "抢单不存在");
			}
			Order o = s.orders.get(e.orderId);
			if (s.recordOf(o.id, q.me.id) != null) {
				throw fail(409, "您已抢过该单");
			}
			if (!s.grabbable(e)) {
				throw fail(409, "该订单已被抢走");
			}
			if (o.buyerId == q.me.id) {
				throw fail(409, "不能抢自己的订单");
			}
			if (!q.me.shops.contains(o.supplierId)) {
				throw fail(403, "您还没有添加该店铺");
			}
			GrabRecord r = new GrabRecord();
			r.id = s.next("grad");
			r.orderId = o.id;
			r.senderId = q.me.id;
			r.time = Store.now();
			s.grabRecords.put(r.id, r);
			s.tell(o.buyerId, q.me.name + "抢了您的订单" + o.sn + "，请选择送货人");
			return obj("grad_id", r.id, "order_id", o.id, "grad_status", r.status,
					"grad_status_name", Store.GRAB_NAMES[r.status]);
		});
		server.route("GET", "/rest/sale/order/grad/0/confirm", LOGIN, q -> {
			Order o = s.orders.get(q.integer("order_id", 0));
			if (o == null) {
				throw fail(404, "订单不存在");
			}
			if (o.buyerId != q.me.id) {
				throw fail(403, "无权查看该订单");
			}
			double[] at = here(q);
			List<Customer> brothers = s.brothersOf(q.me);
			JSONArray bx = new JSONArray(), others = new JSONArray();
			for (GrabRecord r : s.grabRecords.values()) {
				if (r.orderId != o.id || r.status == Store.GRAB_CANCELED) {
					continue;
				}
				Customer c = s.customers.get(r.senderId);
				JSONObject json = Views.sender(s, c, q.me, at[0], at[1], q.base);
				Views.put(json, "grad_id", r.id);
				// SelectSenderActivity shows grad_status 2 as 已抢单 and any other as 未抢单; every
				// sender listed here has grabbed the order (confirmed or not).
				Views.put(json, "grad_status", 2);
				Views.put(json, "grad_status_name", Store.GRAB_NAMES[r.status]);
				Views.put(json, "order_id", o.id);
				(brothers.contains(c) ? bx : others).put(json);
			}
			return obj("senders", obj("bx", bx, "others", others), "order_id", o.id);
		});
		server.route("POST", "/rest/sale/order/grad/{id}/confirm", LOGIN, q -> {
			GrabRecord r = s.grabRecords.get(q.id("id"));
			if (r == null) {
				throw fail(404, "抢单不存在");
			}
			Order o = s.orders.get(r.orderId);
			if (o.buyerId != q.me.id) {
				throw fail(403, "无权操作该订单");
			}
			if (o.orderStatus == Store.ORDER_CANCELED) {
				throw fail(409, "订单已取消");
			}
			if (o.payStatus != Store.PAY_UNPAYED) {
				throw fail(409, "订单已支付，不能更换送货人");
			}
			if (r.status == Store.GRAB_CANCELED) {
				throw fail(409, "该送货人已取消抢单");
			}
			for (GrabRecord other : s.grabRecords.values()) {
				if (other.orderId == o.id && other != r && other.status == Store.GRAB_CONFIRMED) {
					other.status = Store.GRAB_GRABBED;
				}
			}
			r.status = Store.GRAB_CONFIRMED;
			Customer sender = s.customers.get(r.senderId);
			o.shippingId = sender.id;
			o.shippingFee = Store.fee(sender, q.me);
			o.orderStatus = Store.ORDER_CONFIRMED;
			GrabEntry e = s.entryOf(o.id);
			if (e != null) {
				e.open = false;
			}
			s.changed(o);
			s.tell(sender.id, "您已被选为订单" + o.sn + "的送货人");
			return Views.order(s, o, q.me, q.base);
		});

		// ---- the sender's orders ----
		server.route("GET", "/rest/sale/ship", LOGIN, q -> {
			String status = q.text("status");
			if (!status.equals("0") && !status.equals("1")) {
				throw fail(400, "参数错误");
			}
			return OrderApi.orders(s, s.senderOrders(q.me, Integer.parseInt(status), false), q);
		});
		server.route("GET", "/rest/sale/ship/{id}", LOGIN, q -> {
			Order o = OrderApi.order(s, q);
			if (o.shippingId != q.me.id) {
				throw fail(403, "无权查看该订单");
			}
			return Views.order(s, o, q.me, q.base);
		});
		server.route("PUT", "/rest/sale/ship/{id}/confirm", LOGIN, q -> {
			Order o = OrderApi.order(s, q);
			if (o.shippingId != q.me.id) {
				throw fail(403, "无权处理该订单");
			}
			if (o.orderStatus == Store.ORDER_CANCELED) {
				throw fail(409, "订单已取消");
			}
			if (o.payStatus == Store.PAY_UNPAYED) {
				throw fail(409, "订单未付款");
			}
			if (o.refundStatus == Store.REFUND_REQUEST) {
				throw fail(409, "退款处理中");
			}
			if (o.refundStatus == Store.REFUND_CONFIRM) {
				throw fail(409, "订单已退款");
			}
			if (o.shipStatus == Store.SHIP_SHIPPED || o.shipStatus == Store.SHIP_RECEIVED) {
				throw fail(409, "订单已发货");
			}
			o.shipStatus = Store.SHIP_SHIPPED;
			s.changed(o);
			s.tell(o.buyerId, "订单" + o.sn + "已发货，送货人" + q.me.name);
			return Views.order(s, o, q.me, q.base);
		});

		// ---- money and bank card ----
		server.route("GET", "/rest/customer/money", LOGIN, q -> {
			int delivered = 0;
			double pending = 0;
			for (Order o : s.orders.values()) {
				if (o.shippingId != q.me.id || o.orderStatus == Store.ORDER_CANCELED) {
					continue;
				}
				if (o.shipStatus == Store.SHIP_RECEIVED) {
					delivered++;
				} else if (o.payStatus != Store.PAY_UNPAYED && o.refundStatus != Store.REFUND_CONFIRM) {
					pending += o.shippingFee;
				}
			}
			return obj("id", q.me.id, "name", q.me.name, "money", Store.money(q.me.balance), "orders", delivered,
					"norecive", Store.money(pending), "total", Store.money(q.me.earned), "unsend", s.unsend(q.me));
		});
		server.route("POST", "/rest/customer/money", LOGIN, q -> {
			Customer c = q.me;
			Double amount = q.number("money");
			if (amount == null || amount <= 0) {
				throw fail(400, "请输入正确的金额");
			}
			boolean cardSent = false;
			for (String f : CARD_FIELDS) {
				cardSent |= q.has(f);
			}
			if (cardSent) {
				for (String f : CARD_FIELDS) {
					if (q.text(f).isEmpty()) {
						throw fail(400, "请完成填写信息");
					}
				}
				if (!q.text("bank_sn").replace(" ", "").matches("\\d{10,30}")) {
					throw fail(400, "请填写正确的银行卡号");
				}
				c.bankCard = new java.util.LinkedHashMap<>();
				for (String f : CARD_FIELDS) {
					c.bankCard.put(f, f.equals("bank_sn") ? q.text(f).replace(" ", "") : q.text(f));
				}
			}
			if (c.bankCard == null) {
				throw fail(400, "请先绑定银行卡");
			}
			double money = Store.money(amount);
			if (money > c.balance + 1e-9) {
				throw fail(409, "余额不足");
			}
			c.balance = Store.money(c.balance - money);
			String sn = c.bankCard.get("bank_sn");
			System.out.println("stubserver: withdrawal of " + money + " by " + c.telephone + " to card ****"
					+ sn.substring(sn.length() - 4));
			s.tell(c.id, "提现" + money + "元已提交，将转入尾号" + sn.substring(sn.length() - 4) + "的银行卡");
			return obj("money", c.balance, "amount", money);
		});
		server.route("GET", "/rest/customer/bankcard", LOGIN, q -> {
			JSONObject card = new JSONObject();
			for (String f : new String[] { "bank_sn", "bank_name", "truename", "telephone", "province", "city", "address" }) {
				Views.put(card, f, q.me.bankCard == null ? "" : q.me.bankCard.get(f));
			}
			return card;
		});

		// ---- bound shops ----
		server.route("GET", "/rest/customer/supplier", LOGIN, q -> {
			double[] at = q.position();
			List<Supplier> list = s.nearby(at[0], at[1]);
			for (int id : q.me.shops) {
				Supplier x = s.suppliers.get(id);
				if (x != null && !list.contains(x)) {
					list.add(x);
				}
			}
			JSONArray a = new JSONArray();
			for (Supplier x : list) {
				a.put(Views.put(Views.supplier(s, x, at[0], at[1], q.base), "is_selected",
						q.me.shops.contains(x.id) ? "true" : "false"));
			}
			return a;
		});
		server.route("POST", "/rest/customer/supplier/{id}", LOGIN, q -> {
			Supplier x = s.suppliers.get(q.id("id"));
			if (x == null) {
				throw fail(404, "店铺不存在");
			}
			if (!q.me.shops.add(x.id)) {
				throw fail(409, "已经添加过该店铺");
			}
			// Choosing a delivery shop is the sign-up the grab tab's guide leads to
			// (GrabGuideFragment -> MySendActivity -> SendMoney): it makes the customer a sender.
			q.me.sender = true;
			return obj("supplier_num", s.supplierNum(q.me), "id", x.id, "hot", s.hot(x.id));
		});
		server.route("DELETE", "/rest/customer/supplier/{id}", LOGIN, q -> {
			int id = q.id("id");
			if (!q.me.shops.remove(id)) {
				throw fail(404, "未添加该店铺");
			}
			return obj("supplier_num", s.supplierNum(q.me), "id", id, "hot", s.hot(id));
		});

		// ---- 帮兄 (my senders), 帮主 (my buyers), follows and discounts ----
		server.route("GET", "/rest/customer/bx", LOGIN, q -> {
			double[] at = here(q);
			JSONArray a = new JSONArray();
			for (Customer c : s.brothersOf(q.me)) {
				a.put(Views.sender(s, c, q.me, at[0], at[1], q.base));
			}
			return a;
		});
		server.route("GET", "/rest/customer/bz", LOGIN, q -> {
			sender(q);
			JSONArray a = new JSONArray();
			for (Customer c : s.employersOf(q.me)) {
				int orders = 0;
				for (Order o : s.orders.values()) {
					if (o.buyerId == c.id && o.shippingId == q.me.id && o.orderStatus != Store.ORDER_CANCELED) {
						orders++;
					}
				}
				boolean follows = q.me.follows.containsKey(c.id);
				a.put(obj("id", c.id, "name", c.name, "telephone", c.telephone, "username", c.telephone,
						"thumbnail", Views.avatar(c, q.base), "is_follow", follows ? 1 : 0, "follow", follows ? 1 : 0,
						"discount", Store.discount(q.me, c), "orders", orders));
			}
			return a;
		});
		server.route("POST", "/rest/customer/bz/{id}/follow", LOGIN, q -> {
			Customer c = employer(s, q);
			q.me.follows.putIfAbsent(c.id, 0.0);
			return obj("id", c.id, "is_follow", 1, "discount", Store.discount(q.me, c));
		});
		server.route("DELETE", "/rest/customer/bz/{id}/follow", LOGIN, q -> {
			Customer c = employer(s, q);
			if (q.me.follows.remove(c.id) == null) {
				throw fail(404, "您还没有关注该用户");
			}
			return obj("id", c.id, "is_follow", 0, "discount", 0);
		});
		server.route("POST", "/rest/customer/bz/{id}/discount", LOGIN, q -> {
			Customer c = employer(s, q);
			if (!q.me.follows.containsKey(c.id)) {
				throw fail(409, "请先关注该用户");
			}
			Double d = q.number("discount");
			if (d == null || d < 0 || d > 10) {
				throw fail(400, "折扣错误");
			}
			q.me.follows.put(c.id, d);
			return obj("id", c.id, "is_follow", 1, "discount", d);
		});

		// ---- nearby senders ----
		server.route("GET", "/rest/customer/sender", LOGIN, q -> {
			double[] at = q.position();
			Order o = q.integer("order_id", 0) == 0 ? null : s.orders.get(q.integer("order_id", 0));
			if (o != null && !s.visible(o, q.me)) {
				o = null;
			}
			Customer buyer = o != null ? s.customers.get(o.buyerId) : q.me;
			List<Customer> list = new ArrayList<>();
			for (Customer c : s.customers.values()) {
				if (c.sender && c.id != q.me.id && (c.lat != 0 || c.lng != 0)
						&& Store.distance(at[0], at[1], c.lat, c.lng) <= s.radius
						&& (o == null || c.shops.contains(o.supplierId))) {
					list.add(c);
				}
			}
			list.sort(Comparator.comparingInt((Customer c) -> Store.distance(at[0], at[1], c.lat, c.lng)));
			JSONArray a = new JSONArray();
			for (Customer c : list) {
				a.put(Views.sender(s, c, buyer, at[0], at[1], q.base));
			}
			return a;
		});
	}

	private static void sender(Req q) {
		if (!q.me.sender) {
			throw fail(403, "您还不是送货人");
		}
	}

	private static Customer employer(Store s, Req q) {
		sender(q);
		Customer c = s.customers.get(q.id("id"));
		if (c == null) {
			throw fail(404, "用户不存在");
		}
		if (c.id == q.me.id) {
			throw fail(400, "不能关注自己");
		}
		return c;
	}

	/** The caller's position: the BCTLOCATION header, or his last uploaded coordinate. */
	private static double[] here(Req q) {
		if (q.lat != 0 || q.lng != 0) {
			return new double[] { q.lat, q.lng };
		}
		return new double[] { q.me.lat, q.me.lng };
	}
}
