// Part of the stand-in for the shop's REST backend: the customer's account — login, logout,
// register and password reset with their SMS codes, profile (GET/PUT me, avatar upload), push
// token, position, feedback, messages, addresses, favourites and red packets.
package stubserver;

import static stubserver.ShopServer.LOGIN;
import static stubserver.ShopServer.PUBLIC;
import static stubserver.ShopServer.fail;
import static stubserver.Views.obj;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer.Req;
import stubserver.Store.Activity;
import stubserver.Store.Address;
import stubserver.Store.Customer;
import stubserver.Store.Favorite;
import stubserver.Store.Packet;
import stubserver.Store.Product;

final class AccountApi {

	private AccountApi() {
	}

	static void register(ShopServer server) {
		Store s = server.store();

		// ---- login, register, password ----
		server.route("POST", "/rest/customer/login", PUBLIC, q -> {
			String name = q.text("username"), password = q.str("password");
			if (name.isEmpty() || password == null || password.isEmpty()) {
				throw fail(400, "帐号或密码不能为空");
			}
			Customer c = s.customerByPhone(name);
			if (c == null || !c.passwordHash.equals(Store.hashPassword(password))) {
				throw fail(400, "帐号或密码错误");
			}
			return Views.customer(s, c, q.base);
		});
		server.route("POST", "/rest/customer/logout", LOGIN, q -> {
			q.me.token = null;
			return obj();
		});
		server.route("POST", "/rest/customer/register/code", PUBLIC, q -> {
			String phone = phone(q);
			if (s.customerByPhone(phone) != null) {
				throw fail(409, "该手机号已注册");
			}
			s.issueCode("register", phone);
			return obj("telephone", phone);
		});
		server.route("POST", "/rest/customer/register", PUBLIC, q -> {
			String phone = q.text("telephone");
			if (s.customerByPhone(phone) != null) {
				throw fail(409, "该手机号已注册");
			}
			String code = s.liveCode("register", phone);
			if (code == null) {
				throw fail(400, "请先获取验证码");
			}
			if (!code.equals(q.text("code"))) {
				throw fail(400, "验证码错误");
			}
			String password = q.str("password");
			if (password == null || password.isEmpty()) {
				throw fail(400, "密码不能为空");
			}
			s.consumeCode("register", phone);
			Customer c = new Customer();
			c.id = s.next("customer");
			c.name = phone;
			c.telephone = phone;
			c.passwordHash = Store.hashPassword(password);
			c.joined = Store.now();
			s.customers.put(c.id, c);
			s.tell(c.id, "欢迎注册，祝您购物愉快");
			return Views.customer(s, c, q.base);
		});
		server.route("POST", "/rest/customer/password/code", PUBLIC, q -> {
			String phone = phone(q);
			if (s.customerByPhone(phone) == null) {
				throw fail(404, "该手机号未注册");
			}
			s.issueCode("password", phone);
			return obj("telephone", phone);
		});
		server.route("PUT", "/rest/customer/password", PUBLIC, q -> {
			String phone = q.text("telephone");
			Customer c = s.customerByPhone(phone);
			if (c == null) {
				throw fail(404, "该手机号未注册");
			}
			String code = s.liveCode("password", phone);
			if (code == null || !code.equals(q.text("code"))) {
				throw fail(400, "验证码错误");
			}
			String password = q.str("password");
			if (password == null || password.isEmpty()) {
				throw fail(400, "密码不能为空");
			}
			s.consumeCode("password", phone);
			c.passwordHash = Store.hashPassword(password);
			return obj();
		});

		// ---- profile ----
		server.route("GET", "/rest/customer/me", LOGIN, q -> Views.me(s, q.me, q.base));
		server.route("PUT", "/rest/customer/me", LOGIN, q -> {
			if (q.params.size() > 1) {
				throw fail(400, "一次只能修改一项");
			}
			Customer c = q.me;
			String key = q.params.isEmpty() ? "" : q.params.keySet().iterator().next();
			String value = q.text(key);
			switch (key) {
				case "name":
					if (value.isEmpty()) {
						throw fail(400, "名称不能为空");
					}
					c.name = value;
					break;
				case "photo":
					if (!s.files.containsKey(value)) {
						throw fail(400, "图片不存在");
					}
					c.photo = value;
					break;
				case "sender_price":
					Double price = q.number(key);
					if (price == null || price < 0) {
						throw fail(400, "请输入正确的金额");
					}
					c.senderPrice = Store.money(price);
					break;
				case "sender_free":
					if (!value.equals("0") && !value.equals("1")) {
						throw fail(400, "参数错误");
					}
					c.senderFree = value.equals("1");
					break;
				default:
					throw fail(400, "不支持修改该项");
			}
			return Views.me(s, c, q.base);
		});
		server.route("POST", "/files/Customer/file", LOGIN, q -> {
			ShopServer.Part part = q.files.get("file");
			if (part == null || part.bytes.length == 0 || !isImage(part)) {
				throw fail(400, "图片上传失败");
			}
			Store.FileBlob f = new Store.FileBlob();
			f.token = s.randomToken() + (part.filename.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
			f.contentType = part.contentType.startsWith("image/") ? part.contentType : "image/jpeg";
			f.bytes = part.bytes;
			s.files.put(f.token, f);
			return obj("file", f.token, "url", q.base + "/files/" + f.token);
		});
		server.route("PUT", "/rest/customer/token", LOGIN, q -> {
			q.me.token = q.str("token");
			return obj();
		});
		server.route("PUT", "/rest/customer/coordinate", LOGIN, q -> {
			Double lat = q.number("latitude"), lng = q.number("longitude");
			if (lat == null || lng == null) {
				throw fail(400, "坐标错误");
			}
			q.me.lat = lat;
			q.me.lng = lng;
			return obj("latitude", lat, "longitude", lng);
		});
		server.route("POST", "/rest/customer/feedback", LOGIN, q -> {
			String content = q.text("content");
			if (content.isEmpty()) {
				throw fail(400, "内容不能为空");
			}
			s.feedback.add(new String[] { String.valueOf(q.me.id), content, Store.format(Store.now()) });
			System.out.println("stubserver: feedback from " + q.me.telephone + ": " + content);
			return obj("count", s.feedback.size());
		});
		server.route("GET", "/rest/customer/message", LOGIN, q -> {
			JSONArray a = new JSONArray();
			for (int i = s.messages.size() - 1; i >= 0; i--) {
				Store.Message m = s.messages.get(i);
				if (m.customerId == q.me.id) {
					a.put(obj("id", m.id, "content", m.content, "add_time", m.time, "add_time_format", Store.format(m.time)));
				}
			}
			return a;
		});

		// ---- addresses ----
		server.route("GET", "/rest/customer/address", LOGIN, q -> {
			List<Address> list = new ArrayList<>(s.addresses.values());
			JSONArray a = new JSONArray();
			for (int i = list.size() - 1; i >= 0; i--) {
				Address x = list.get(i);
				if (x.customerId == q.me.id && !x.deleted) {
					a.put(Views.address(x));
				}
			}
			return a;
		});
		server.route("POST", "/rest/customer/address", LOGIN, q -> {
			if (q.text("address").isEmpty() || q.text("name").isEmpty() || q.text("telephone").isEmpty()) {
				throw fail(400, "信息不能为空");
			}
			Address x = new Address();
			x.id = s.next("address");
			x.customerId = q.me.id;
			x.address = q.text("address");
			x.name = q.text("name");
			x.telephone = q.text("telephone");
			s.addresses.put(x.id, x);
			return Views.address(x);
		});
		server.route("DELETE", "/rest/customer/address/{id}", LOGIN, q -> {
			Address x = s.addresses.get(q.id("id"));
			if (x == null || x.deleted || x.customerId != q.me.id) {
				throw fail(404, "地址不存在");
			}
			x.deleted = true;
			return obj("id", x.id);
		});

		// ---- favourites ----
		server.route("GET", "/rest/customer/favorite", LOGIN, q -> {
			JSONArray a = new JSONArray();
			for (int i = s.favorites.size() - 1; i >= 0; i--) {
				Favorite f = s.favorites.get(i);
				if (f.customerId == q.me.id) {
					Product p = s.products.get(f.productId);
					a.put(obj("product_id", p.id, "name", p.name, "price", p.price,
							"thumbnail", Views.thumb(q.base, "product", p.id), "add_time", f.time));
				}
			}
			return a;
		});
		server.route("POST", "/rest/customer/favorite", LOGIN, q -> {
			int productId = q.integer("product_id", 0);
			if (!s.products.containsKey(productId)) {
				throw fail(404, "商品不存在");
			}
			if (favorite(s, q.me, productId) != null) {
				throw fail(409, "已经收藏过了");
			}
			Favorite f = new Favorite();
			f.customerId = q.me.id;
			f.productId = productId;
			f.time = Store.now();
			s.favorites.add(f);
			return obj("product_id", productId);
		});
		server.route("DELETE", "/rest/customer/favorite/{id}", LOGIN, q -> {
			Favorite f = favorite(s, q.me, q.id("id"));
			if (f == null) {
				throw fail(404, "未收藏该商品");
			}
			s.favorites.remove(f);
			return obj("product_id", f.productId);
		});

		// ---- red packets ----
		server.route("GET", "/rest/redpacket/current", PUBLIC, q -> {
			Activity a = s.runningActivity();
			if (a == null) {
				return obj("id", 0, "money", 0, "status", 0, "state_name", "", "start_time", 0, "end_time", 0);
			}
			boolean open = q.me == null || !s.received(q.me, a);
			return obj("id", a.id, "money", a.money, "status", open ? 1 : 0, "state_name", open ? "可领取" : "",
					"start_time", a.start, "end_time", a.end);
		});
		server.route("POST", "/rest/redpacket/{id}/receive", LOGIN, q -> {
			Activity a = s.activities.get(q.id("id"));
			if (a == null) {
				throw fail(404, "活动不存在");
			}
			long now = Store.now();
			if (now < a.start || now > a.end) {
				throw fail(409, "活动已结束");
			}
			if (s.received(q.me, a)) {
				throw fail(409, "您已经领取过该红包");
			}
			Packet p = new Packet();
			p.id = s.next("packet");
			p.customerId = q.me.id;
			p.activityId = a.id;
			p.money = a.money;
			p.start = now;
			p.end = a.end;
			p.time = now;
			s.packets.put(p.id, p);
			return Views.packet(s, p);
		});
		server.route("GET", "/rest/customer/redpacket", LOGIN, q -> {
			List<Packet> list = new ArrayList<>(s.packets.values());
			JSONArray a = new JSONArray();
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).customerId == q.me.id) {
					a.put(Views.packet(s, list.get(i)));
				}
			}
			return a;
		});
	}

	private static String phone(Req q) {
		String phone = q.text("telephone");
		if (!phone.matches("1\\d{10}")) {
			throw fail(400, "手机号格式不正确");
		}
		return phone;
	}

	private static Favorite favorite(Store s, Customer c, int productId) {
		for (Favorite f : s.favorites) {
			if (f.customerId == c.id && f.productId == productId) {
				return f;
			}
		}
		return null;
	}

	/** Declared an image, or starts like a JPEG, PNG or GIF. */
	private static boolean isImage(ShopServer.Part part) {
		byte[] b = part.bytes;
		if (part.contentType.toLowerCase().startsWith("image/")) {
			return true;
		}
		return b.length > 3 && ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8
				|| (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
				|| b[0] == 'G' && b[1] == 'I' && b[2] == 'F');
	}
}
