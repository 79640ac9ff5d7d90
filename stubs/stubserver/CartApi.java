// Part of the stand-in for the shop's REST backend: the customer's cart — list, add, change a
// line's quantity, remove a line. Each answer is the whole cart with its count and total.
package stubserver;

import static stubserver.ShopServer.LOGIN;
import static stubserver.ShopServer.fail;

import stubserver.ShopServer.Req;
import stubserver.Store.CartLine;

final class CartApi {

	private CartApi() {
	}

	static void register(ShopServer server) {
		Store s = server.store();

		server.route("GET", "/rest/customer/cart", LOGIN, q -> Views.cart(s, q.me, q.base));
		server.route("POST", "/rest/customer/cart", LOGIN, q -> {
			int productId = q.integer("product_id", 0);
			if (!s.products.containsKey(productId)) {
				throw fail(404, "商品不存在");
			}
			int qty = q.integer("qty", 1);
			if (qty < 1) {
				throw fail(400, "数量错误");
			}
			CartLine line = null;
			for (CartLine l : s.cartOf(q.me.id)) {
				if (l.productId == productId) {
					line = l;
				}
			}
			if (line == null) {
				line = new CartLine();
				line.id = s.next("cart");
				line.customerId = q.me.id;
				line.productId = productId;
				s.cart.put(line.id, line);
			}
			line.qty += qty;
			return Views.cart(s, q.me, q.base);
		});
		server.route("PUT", "/rest/customer/cart/{id}", LOGIN, q -> {
			CartLine line = line(s, q);
			int qty = q.integer("qty", 0);
			if (qty < 1) {
				throw fail(400, "数量不能小于1");
			}
			line.qty = qty;
			return Views.cart(s, q.me, q.base);
		});
		server.route("DELETE", "/rest/customer/cart/{id}", LOGIN, q -> {
			s.cart.remove(line(s, q).id);
			return Views.cart(s, q.me, q.base);
		});
	}

	private static CartLine line(Store s, Req q) {
		CartLine line = s.cart.get(q.id("id"));
		if (line == null || line.customerId != q.me.id) {
			throw fail(404, "购物车中没有该商品");
		}
		return line;
	}
}
