// Part of the stand-in for the shop's REST backend: the buyer's orders — order groups made from
// the cart (one order per shop), cancel, order lists and details, confirm receipt, praise the
// sender, comment products, and the refund flow (buyer asks; the order's sender agrees or refuses).
package stubserver;

import static stubserver.ShopServer.LOGIN;
import static stubserver.ShopServer.fail;

import org.json.JSONArray;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ShopServer.Req;
import stubserver.Store.Address;
import stubserver.Store.CartLine;
import stubserver.Store.Customer;
import stubserver.Store.GrabEntry;
import stubserver.Store.GrabRecord;
import stubserver.Store.Group;
import stubserver.Store.Line;
import stubserver.Store.Order;
import stubserver.Store.Packet;
import stubserver.Store.Product;

final class OrderApi {

	private OrderApi() {
	}

	static void register(ShopServer server) {
		Store s = server.store();

		// ---- order groups ----
		server.route("POST", "/rest/sale/group", LOGIN, q -> {
			Set<Integer> only = null;
			if (!q.text("product_ids").isEmpty()) {
				only = new LinkedHashSet<>();
				try {
					for (String id : q.text("product_ids").split(",")) {
						if (!id.trim().isEmpty()) {
							only.add(Integer.parseInt(id.trim()));
						}
					}
				} catch (NumberFormatException e) {
					throw fail(400, "参数错误");
				}
			}
			List<CartLine> chosen = new ArrayList<>();
			for (CartLine l : s.cartOf(q.me.id)) {
				if (only == null || only.contains(l.productId)) {
					chosen.add(l);
				}
			}
			if (chosen.isEmpty()) {
				throw fail(400, "购物车是空的");
			}
			Address address = s.addresses.get(q.integer("address_id", 0));
			if (address == null || address.deleted || address.customerId != q.me.id) {
				throw fail(404, "收货地址不存在");
			}
			Packet packet = null;
			int couponId = q.integer("coupon_id", 0);
			if (couponId != 0) {
				packet = s.packets.get(couponId);
				if (packet == null || packet.customerId != q.me.id || s.packetStatus(packet) != 1
						|| Store.now() < packet.start) {
					throw fail(400, "红包不可用");
				}
			}
			long now = Store.now();
			String day = LocalDate.now().toString().replace("-", "");
			Group g = new Group();
			g.id = s.next("group");
			g.sn = "G" + day + String.format("%05d", g.id);
			g.buyerId = q.me.id;
			g.couponId = packet == null ? 0 : packet.id;
			g.couponMoney = packet == null ? 0 : packet.money;
			g.consignee = address.name;
			g.telephone = address.telephone;
			g.address = address.address;
			g.time = now;
			Map<Integer, Order> bySupplier = new LinkedHashMap<>();
			for (CartLine l : chosen) {
				Product p = s.products.get(l.productId);
				Order o = bySupplier.get(p.supplierId);
				if (o == null) {
					o = new Order();
					o.id = s.next("order");
					o.sn = day + String.format("%06d", o.id);
					o.groupId = g.id;
					o.buyerId = q.me.id;
					o.supplierId = p.supplierId;
					o.time = now;
					o.consignee = address.name;
					o.telephone = address.telephone;
					o.address = address.address;
					o.postscript = q.text("postscript");
					bySupplier.put(p.supplierId, o);
				}
				Line line = new Line();
				line.productId = p.id;
				line.name = p.name;
				line.price = p.price;
				line.qty = l.qty;
				o.lines.add(line);
				s.cart.remove(l.id);
			}
			for (Order o : bySupplier.values()) {
				s.orders.put(o.id, o);
				g.orderIds.add(o.id);
			}
			s.groups.put(g.id, g);
			return Views.group(s, g, q.me, q.base);
		});
		server.route("GET", "/rest/sale/group/{sn}", LOGIN, q -> {
			Group g = group(s, q, "无权查看该订单");
			return Views.group(s, g, q.me, q.base);
		});
		server.route("DELETE", "/rest/sale/group/{sn}", LOGIN, q -> {
			Group g = group(s, q, "无权操作该订单");
			if (g.cancelled) {
				throw fail(409, "订单已取消");
			}
			for (Order o : s.ordersOf(g)) {
				if (o.payStatus != Store.PAY_UNPAYED) {
					throw fail(409, "订单已支付，不能取消");
				}
			}
			g.cancelled = true;
			for (Order o : s.ordersOf(g)) {
				o.orderStatus = Store.ORDER_CANCELED;
				s.changed(o);
				GrabEntry e = s.entryOf(o.id);
				if (e != null) {
					e.open = false;
				}
				for (GrabRecord r : s.grabRecords.values()) {
					if (r.orderId == o.id && r.status != Store.GRAB_CANCELED) {
						r.status = Store.GRAB_CANCELED;
						s.tell(r.senderId, "订单" + o.sn + "已被买家取消");
					}
				}
			}
			return Views.group(s, g, q.me, q.base);
		});

		// ---- orders ----
		server.route("GET", "/rest/sale/order", LOGIN, q -> {
			String type = q.str("type");
			if (type != null && !type.isEmpty() && !List.of("unpayed", "unship", "unreceive", "finish", "uncomment").contains(type)) {
				throw fail(400, "未知的订单类型");
			}
			return orders(s, s.buyerOrders(q.me, type, false), q);
		});
		server.route("GET", "/rest/sale/order/{id}", LOGIN, q -> {
			Order o = order(s, q);
			if (!s.visible(o, q.me)) {
				throw fail(403, "无权查看该订单");
			}
			o.readers.add(q.me.id);
			return Views.order(s, o, q.me, q.base);
		});
		server.route("PUT", "/rest/sale/order/{id}/receive", LOGIN, q -> {
			Order o = bought(s, q);
			if (o.payStatus == Store.PAY_UNPAYED) {
				throw fail(409, "订单未付款");
			}
			if (o.refundStatus == Store.REFUND_REQUEST) {
				throw fail(409, "退款处理中");
			}
			if (o.refundStatus == Store.REFUND_CONFIRM) {
				throw fail(409, "订单已退款");
			}
			if (o.shipStatus == Store.SHIP_RECEIVED) {
				throw fail(409, "已确认收货");
			}
			if (o.shipStatus != Store.SHIP_SHIPPED) {
				throw fail(409, "订单尚未发货");
			}
			o.shipStatus = Store.SHIP_RECEIVED;
			o.receivedTime = Store.now();
			o.orderStatus = Store.ORDER_FINISH;
			s.changed(o);
			Customer sender = s.customers.get(o.shippingId);
			if (sender != null) {
				sender.balance = Store.money(sender.balance + o.shippingFee);
				sender.earned = Store.money(sender.earned + o.shippingFee);
				s.tell(sender.id, "订单" + o.sn + "买家已确认收货，运费" + o.shippingFee + "元已到账");
			}
			return Views.order(s, o, q.me, q.base);
		});
		server.route("POST", "/rest/sale/order/{id}/praise", LOGIN, q -> {
			Order o = bought(s, q);
			if (o.praised) {
				throw fail(409, "已经点过赞了");
			}
			if (o.shipStatus != Store.SHIP_RECEIVED) {
				throw fail(409, "确认收货后才能点赞");
			}
			Customer sender = s.customers.get(o.shippingId);
			if (sender == null) {
				throw fail(409, "该订单没有送货人");
			}
			o.praised = true;
			sender.likes++;
			return Views.order(s, o, q.me, q.base);
		});
		server.route("POST", "/rest/sale/order/{id}/comment", LOGIN, q -> {
			Order o = bought(s, q);
			String content = q.text("content");
			if (content.isEmpty()) {
				throw fail(400, "评论内容不能为空");
			}
			int productId = q.integer("product_id", 0);
			Line line = null;
			for (Line l : o.lines) {
				if (l.productId == productId) {
					line = l;
				}
			}
			if (line == null) {
				throw fail(400, "订单中没有该商品");
			}
			if (o.shipStatus != Store.SHIP_RECEIVED) {
				throw fail(409, "确认收货后才能评论");
			}
			if (line.commented) {
				throw fail(409, "已经评论过了");
			}
			Store.Comment c = new Store.Comment();
			c.id = s.next("comment");
			c.productId = productId;
			c.customerId = q.me.id;
			c.orderId = o.id;
			c.content = content;
			c.time = Store.now();
			s.comments.add(c);
			line.commented = true;
			return Views.order(s, o, q.me, q.base);
		});

		// ---- refunds ----
		server.route("POST", "/rest/sale/order/{id}/refund", LOGIN, q -> {
			Order o = bought(s, q);
			if (o.refundStatus != Store.REFUND_NONE) {
				throw fail(409, "已申请过退款");
			}
			if (o.payStatus == Store.PAY_UNPAYED) {
				throw fail(409, "订单未付款");
			}
			if (o.shipStatus == Store.SHIP_RECEIVED) {
				throw fail(409, "已确认收货，不能退款");
			}
			if (o.payStatus != Store.PAY_PAYED) {
				throw fail(409, "已申请过退款");
			}
			o.refundStatus = Store.REFUND_REQUEST;
			o.payStatus = Store.PAY_REFUND_REQUEST;
			o.remark = q.text("remark");
			o.refundAsked = Store.now();
			s.changed(o);
			if (o.shippingId != 0) {
				s.tell(o.shippingId, "订单" + o.sn + "买家申请退款，请处理");
			}
			return Views.order(s, o, q.me, q.base);
		});
		server.route("PUT", "/rest/sale/order/{id}/refund", LOGIN, q -> {
			Order o = refundOfMine(s, q);
			o.refundStatus = Store.REFUND_CONFIRM;
			o.payStatus = Store.PAY_REFUND_SUCCESS;
			o.refundTime = Store.now();
			o.orderStatus = Store.ORDER_RETURNED;
			s.changed(o);
			s.tell(o.buyerId, "订单" + o.sn + "退款成功");
			return Views.order(s, o, q.me, q.base);
		});
		server.route("DELETE", "/rest/sale/order/{id}/refund", LOGIN, q -> {
			Order o = refundOfMine(s, q);
			o.refundStatus = Store.REFUND_DENIAL;
			o.payStatus = Store.PAY_PAYED;
			s.changed(o);
			s.tell(o.buyerId, "订单" + o.sn + "的退款申请被拒绝");
			return Views.order(s, o, q.me, q.base);
		});
		server.route("GET", "/rest/sale/refund", LOGIN, q -> orders(s, s.refundsFor(q.me), q));
	}

	static JSONArray orders(Store s, List<Order> list, Req q) {
		JSONArray a = new JSONArray();
		for (Order o : list) {
			a.put(Views.order(s, o, q.me, q.base));
		}
		return a;
	}

	static Order order(Store s, Req q) {
		Order o = s.orders.get(q.id("id"));
		if (o == null) {
			throw fail(404, "订单不存在");
		}
		return o;
	}

	/** An order of the caller as buyer. */
	private static Order bought(Store s, Req q) {
		Order o = order(s, q);
		if (o.buyerId != q.me.id) {
			throw fail(403, "无权操作该订单");
		}
		if (o.orderStatus == Store.ORDER_CANCELED) {
			throw fail(409, "订单已取消");
		}
		return o;
	}

	/** An order the caller delivers, with a refund request waiting. */
	private static Order refundOfMine(Store s, Req q) {
		Order o = order(s, q);
		if (o.shippingId != q.me.id) {
			throw fail(403, "无权处理该订单");
		}
		if (o.refundStatus != Store.REFUND_REQUEST) {
			throw fail(409, "没有待处理的退款申请");
		}
		return o;
	}

	private static Group group(Store s, Req q, String notYours) {
		Group g = s.groupBySn(q.var("sn"));
		if (g == null) {
			throw fail(404, "订单不存在");
		}
		if (g.buyerId != q.me.id) {
			throw fail(403, notYours);
		}
		return g;
	}
}
