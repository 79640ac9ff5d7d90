// Part of the stand-in for the shop's REST backend: the catalogue — nearby shops, the home
// banner, categories, products (by category, new, hot sale, today's deals, search), a shop's
// categories, products and senders, and product comments. All public reads.
package stubserver;

import static stubserver.ShopServer.PUBLIC;
import static stubserver.ShopServer.fail;
import static stubserver.Views.obj;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.ShopServer.Req;
import stubserver.Store.Category;
import stubserver.Store.Comment;
import stubserver.Store.Customer;
import stubserver.Store.Product;
import stubserver.Store.Supplier;

final class CatalogApi {

	/** At most this many products in a nearby list; this many per search page. */
	static final int LIST_MAX = 50, PAGE_SIZE = 10;

	private CatalogApi() {
	}

	static void register(ShopServer server) {
		Store s = server.store();

		// ---- shops ----
		server.route("GET", "/rest/supplier", PUBLIC, q -> {
			double[] at = q.position();
			JSONArray a = new JSONArray();
			for (Supplier x : s.nearby(at[0], at[1])) {
				a.put(Views.supplier(s, x, at[0], at[1], q.base));
			}
			return a;
		});
		server.route("GET", "/rest/supplier/home", PUBLIC, q -> {
			int deals = 0;
			for (Product p : s.products.values()) {
				deals += p.deal ? 1 : 0;
			}
			return obj("banner", q.base + "/files/banner.png", "title", "今日特惠", "count", deals);
		});
		server.route("GET", "/rest/supplier/{id}/category", PUBLIC, q -> {
			Supplier x = shop(s, q);
			Map<Integer, Category> used = new TreeMap<>();
			for (Product p : s.products.values()) {
				if (p.supplierId == x.id) {
					used.put(p.categoryId, s.categories.get(p.categoryId));
				}
			}
			JSONArray a = new JSONArray();
			for (Category c : used.values()) {
				a.put(Views.category(c, q.base));
			}
			return a;
		});
		server.route("GET", "/rest/supplier/{id}/product", PUBLIC, q -> {
			Supplier x = shop(s, q);
			int category = q.integer("category_id", 0);
			List<Product> list = new ArrayList<>();
			for (Product p : s.products.values()) {
				if (p.supplierId == x.id && (category == 0 || p.categoryId == category)) {
					list.add(p);
				}
			}
			list.sort(Comparator.comparingInt(p -> p.id));
			return Views.products(s, list, q.base, Integer.MAX_VALUE);
		});
		server.route("GET", "/rest/supplier/{id}/sender", PUBLIC, q -> {
			Supplier x = shop(s, q);
			List<Customer> senders = s.sendersOf(x);
			senders.sort(Comparator.comparingInt((Customer c) -> -c.likes).thenComparingInt(c -> c.id));
			JSONArray a = new JSONArray();
			for (Customer c : senders) {
				a.put(Views.sender(s, c, q.me, q.lat, q.lng, q.base));
			}
			return a;
		});

		// ---- products ----
		server.route("GET", "/rest/product/category", PUBLIC, q -> {
			JSONArray a = new JSONArray();
			for (Category c : new TreeMap<>(s.categories).values()) {
				a.put(Views.category(c, q.base));
			}
			return a;
		});
		server.route("GET", "/rest/product", PUBLIC, q -> {
			double[] at = q.position();
			int category = q.integer("category_id", 0);
			List<Product> list = new ArrayList<>();
			for (Product p : s.nearbyProducts(at[0], at[1])) {
				if (p.categoryId == category) {
					list.add(p);
				}
			}
			return Views.products(s, list, q.base, LIST_MAX);
		});
		server.route("GET", "/rest/product/new", PUBLIC, q -> {
			double[] at = q.position();
			List<Product> list = new ArrayList<>();
			for (Product p : s.nearbyProducts(at[0], at[1])) {
				if (s.isNew(p)) {
					list.add(p);
				}
			}
			list.sort(Comparator.comparingLong((Product p) -> -p.addedAt).thenComparingInt(p -> p.id));
			return Views.products(s, list, q.base, LIST_MAX);
		});
		server.route("GET", "/rest/product/hot", PUBLIC, q -> {
			double[] at = q.position();
			List<Product> list = new ArrayList<>();
			for (Product p : s.nearbyProducts(at[0], at[1])) {
				if (s.soldToday(p) > 0) {
					list.add(p);
				}
			}
			list.sort(Comparator.comparingInt((Product p) -> -s.soldToday(p))
					.thenComparingInt(p -> -s.hot(p.supplierId)).thenComparingInt(p -> p.id));
			return Views.products(s, list, q.base, LIST_MAX);
		});
		server.route("GET", "/rest/product/coupon", PUBLIC, q -> {
			double[] at = q.position();
			List<Product> list = new ArrayList<>();
			for (Product p : s.nearbyProducts(at[0], at[1])) {
				if (p.deal) {
					list.add(p);
				}
			}
			list.sort(Comparator.comparingDouble((Product p) -> p.price).thenComparingInt(p -> p.id));
			return Views.products(s, list, q.base, LIST_MAX);
		});
		server.route("GET", "/rest/product/search", PUBLIC, q -> {
			String keyword = q.text("keyword").toLowerCase(Locale.ROOT);
			if (keyword.isEmpty()) {
				throw fail(400, "请输入关键字");
			}
			int page = Math.max(1, q.integer("page", 1));
			List<Product> pool;
			int supplierId = q.integer("supplier_id", 0);
			if (supplierId != 0) {
				Supplier x = s.suppliers.get(supplierId);
				if (x == null) {
					throw fail(404, "店铺不存在");
				}
				pool = new ArrayList<>();
				for (Product p : s.products.values()) {
					if (p.supplierId == x.id) {
						pool.add(p);
					}
				}
				pool.sort(Comparator.comparingInt(p -> p.id));
			} else {
				double[] at = { q.lat, q.lng };
				String coordinate = q.text("coordinate");
				if (!coordinate.isEmpty()) {
					String[] parts = coordinate.split(",");
					try {
						at = new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
					} catch (RuntimeException e) {
						throw fail(400, "坐标错误");
					}
				}
				pool = s.nearbyProducts(at[0], at[1]);
			}
			List<Product> hits = new ArrayList<>();
			for (Product p : pool) {
				if (p.name.toLowerCase(Locale.ROOT).contains(keyword) || p.desc.toLowerCase(Locale.ROOT).contains(keyword)) {
					hits.add(p);
				}
			}
			int pageCount = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
			int from = Math.min(hits.size(), (page - 1) * PAGE_SIZE);
			List<Product> slice = hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE));
			return obj("data", Views.products(s, slice, q.base, PAGE_SIZE),
					"pages", obj("pageCount", pageCount, "page", page, "total", hits.size()));
		});
		server.route("GET", "/rest/product/{id}", PUBLIC, q -> {
			Product p = s.products.get(q.id("id"));
			if (p == null) {
				throw fail(404, "商品不存在");
			}
			return Views.product(s, p, q.base);
		});
		server.route("GET", "/rest/product/{id}/comment", PUBLIC, q -> {
			int productId = q.id("id");
			JSONArray a = new JSONArray();
			for (int i = s.comments.size() - 1; i >= 0; i--) {
				Comment c = s.comments.get(i);
				if (c.productId == productId) {
					Customer who = s.customers.get(c.customerId);
					a.put(obj("id", c.id, "name", who.name, "content", c.content, "add_time", c.time,
							"add_time_format", Store.format(c.time)));
				}
			}
			return a;
		});
	}

	private static Supplier shop(Store s, Req q) {
		Supplier x = s.suppliers.get(q.id("id"));
		if (x == null) {
			throw fail(404, "店铺不存在");
		}
		return x;
	}
}
