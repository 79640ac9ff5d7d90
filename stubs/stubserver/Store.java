// Part of the stand-in for the shop's REST backend: the in-memory data (seeded from seed.json on
// every start) and the queries the routes share: distances, nearby shops, order sets and states,
// delivery fees, red packet states. Every route runs while holding this object's lock.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds all backend state in insertion-ordered maps and lists of plain mutable records, built once
 * by seeded() from the seed.json resource. load reads categories and suppliers before products so
 * each product's shop and category can be checked, then starts the customer, product and activity
 * counters of next() past the largest seeded key. The queries scan these collections linearly,
 * combining the status codes into buyer and sender order sets, grab eligibility, fees with a
 * follower discount in tenths, and packet states. markPaid updates the orders and, through
 * changed(), clears their readers so every viewer sees them as unread.
 */
public final class Store {

	// ---- status codes (net.sourceforge.gallarel.Constants) and their names ----
	public static final int PAY_UNPAYED = 1, PAY_PAYED = 2, PAY_REFUND_REQUEST = 3, PAY_REFUND_SUCCESS = 6;
	public static final int SHIP_UNSHIPPED = 1, SHIP_PREPARING = 2, SHIP_SHIPPED = 3, SHIP_RECEIVED = 4;
	public static final int ORDER_UNCONFIRMED = 1, ORDER_CONFIRMED = 2, ORDER_FINISH = 3, ORDER_RETURNED = 4,
			ORDER_CANCELED = 5;
	public static final int REFUND_NONE = 0, REFUND_REQUEST = 1, REFUND_CONFIRM = 2, REFUND_DENIAL = 4;
	public static final int GRAB_GRABBED = 1, GRAB_CONFIRMED = 2, GRAB_CANCELED = 3;

	static final String[] PAY_NAMES = { "无效", "未付款", "已付款", "申请退款", "同意退款", "拒绝退款", "退款成功", "退款失败" };
	static final String[] SHIP_NAMES = { "无效", "未发货", "已取货", "发货中", "收货确认" };
	static final String[] ORDER_NAMES = { "无效", "未确认", "已确认", "已完成", "退货", "已取消" };
	static final String[] REFUND_NAMES = { "", "申请退款", "同意退款", "取消退款", "拒绝退款", "退款中" };
	static final String[] GRAB_NAMES = { "无效", "已抢单", "已确认", "已取消" };
	static final String[] PACKET_NAMES = { "已过期", "未使用", "使用中", "已使用" };

	// ---- the data ----
	public static final class Customer {
		public int id;
		public String name, telephone, passwordHash, photo = null, token = null;
		public boolean sender, senderFree;
		public double senderPrice, lat, lng, balance, earned;
		public int likes;
		public final Set<Integer> shops = new LinkedHashSet<>();
		/** employer (buyer) id → discount in 折 (0 = none) for the buyers this sender follows */
		public final Map<Integer, Double> follows = new LinkedHashMap<>();
		/** bank_sn, bank_name, truename, telephone, province, city, address; null while none */
		public Map<String, String> bankCard;
		public long joined;
	}

	public static final class Address {
		public int id, customerId;
		public String name, telephone, address;
		public boolean deleted;
	}

	public static final class Supplier {
		public int id;
		public String name, address;
		public double lat, lng;
	}

	public static final class Category {
		public int id;
		public String name;
	}

	public static final class Product {
		public int id, supplierId, categoryId, soldBefore;
		public String name, desc, intro;
		public double price;
		public long addedAt;
		public boolean deal;
	}

	public static final class CartLine {
		public int id, customerId, productId, qty;
	}

	public static final class Favorite {
		public int customerId, productId;
		public long time;
	}

	public static final class Comment {
		public int id, productId, customerId, orderId;
		public String content;
		public long time;
	}

	public static final class Activity {
		public int id;
		public double money;
		public long start, end;
	}

	public static final class Packet {
		public int id, customerId, activityId;
		public double money;
		public long start, end, time;
	}

	public static final class Group {
		public int id, buyerId, couponId;
		public String sn, consignee, telephone, address;
		public double couponMoney;
		public long time;
		public boolean cancelled;
		public final List<Integer> orderIds = new ArrayList<>();
	}

	public static final class Line {
		public int productId, qty;
		public String name;
		public double price;
		public boolean commented;
	}

	public static final class Order {
		public int id, groupId, buyerId, supplierId, shippingId;
		public String sn, payName = "", consignee, telephone, address, postscript = "", remark = "";
		public int payStatus = PAY_UNPAYED, shipStatus = SHIP_UNSHIPPED, orderStatus = ORDER_UNCONFIRMED,
				refundStatus = REFUND_NONE;
		public long time, payTime, receivedTime, refundTime, refundAsked;
		public double shippingFee;
		public boolean praised;
		public final List<Line> lines = new ArrayList<>();
		/** customers who opened the order since it last changed state */
		public final Set<Integer> readers = new HashSet<>();
	}

	public static final class GrabEntry {
		public int id, orderId;
		public boolean open = true;
	}

	public static final class GrabRecord {
		public int id, orderId, senderId, status = GRAB_GRABBED;
		public long time;
	}

	public static final class FileBlob {
		public String token, contentType;
		public byte[] bytes;
	}

	public static final class Message {
		public int id, customerId;
		public String content;
		public long time;
	}

	static final class Code {
		String code;
		long expires;
	}

	public final Map<Integer, Customer> customers = new LinkedHashMap<>();
	public final Map<Integer, Address> addresses = new LinkedHashMap<>();
	public final Map<Integer, Supplier> suppliers = new LinkedHashMap<>();
	public final Map<Integer, Category> categories = new LinkedHashMap<>();
	public final Map<Integer, Product> products = new LinkedHashMap<>();
	public final Map<Integer, CartLine> cart = new LinkedHashMap<>();
	public final List<Favorite> favorites = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final Map<Integer, Activity> activities = new LinkedHashMap<>();
	public final Map<Integer, Packet> packets = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, Order> orders = new LinkedHashMap<>();
	public final Map<Integer, GrabEntry> grabEntries = new LinkedHashMap<>();
	public final Map<Integer, GrabRecord> grabRecords = new LinkedHashMap<>();
	public final Map<String, FileBlob> files = new HashMap<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<String[]> feedback = new ArrayList<>();
	/** purpose + ":" + telephone → newest code */
	final Map<String, Code> codes = new HashMap<>();

	public int radius = 20000;
	public int newDays = 7;
	private final Map<String, Integer> seq = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	// ---- seed ----

	static Store seeded() {
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			if (in == null) {
				throw new IllegalStateException("stubserver/seed.json is not on the class path");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			Store s = new Store();
			s.load(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
			return s;
		} catch (IOException | org.json.JSONException e) {
			throw new IllegalStateException("stubserver: bad seed.json", e);
		}
	}

	private void load(JSONObject seed) throws org.json.JSONException {
		long now = now();
		radius = seed.optInt("nearby_radius_m", radius);
		newDays = seed.optInt("new_days", newDays);
		JSONArray a = seed.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Category c = new Category();
			c.id = o.getInt("id");
			c.name = o.getString("name");
			categories.put(c.id, c);
		}
		a = seed.getJSONArray("suppliers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Supplier s = new Supplier();
			s.id = o.getInt("id");
			s.name = o.getString("name");
			s.address = o.getString("address");
			s.lat = o.getDouble("lat");
			s.lng = o.getDouble("lng");
			suppliers.put(s.id, s);
		}
		a = seed.getJSONArray("products");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Product p = new Product();
			p.id = o.getInt("id");
			p.supplierId = o.getInt("supplier");
			p.categoryId = o.getInt("category");
			p.name = o.getString("name");
			p.desc = o.optString("desc", "");
			p.intro = o.optString("intro", "");
			p.price = o.getDouble("price");
			p.addedAt = now - o.optInt("added_days_ago", 30) * 86400L - (a.length() - i);
			p.soldBefore = o.optInt("sold_today", 0);
			p.deal = o.optBoolean("deal", false);
			if (!suppliers.containsKey(p.supplierId) || !categories.containsKey(p.categoryId)) {
				throw new IllegalStateException("seed product " + p.id + " names an unknown shop or category");
			}
			products.put(p.id, p);
		}
		a = seed.getJSONArray("red_packet_activities");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Activity r = new Activity();
			r.id = o.getInt("id");
			r.money = o.getDouble("money");
			r.start = now - o.optInt("started_days_ago", 0) * 86400L;
			r.end = now + o.optInt("ends_in_days", 30) * 86400L;
			activities.put(r.id, r);
		}
		a = seed.getJSONArray("customers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Customer c = new Customer();
			c.id = o.getInt("id");
			c.name = o.getString("name");
			c.telephone = o.getString("telephone");
			c.passwordHash = hashPassword(o.getString("password"));
			c.sender = o.optInt("is_sender", 0) == 1;
			c.senderPrice = o.optDouble("sender_price", 0);
			c.senderFree = o.optInt("sender_free", 0) == 1;
			c.lat = o.optDouble("lat", 0);
			c.lng = o.optDouble("lng", 0);
			c.balance = o.optDouble("money", 0);
			c.joined = now;
			JSONArray shops = o.optJSONArray("suppliers");
			for (int j = 0; shops != null && j < shops.length(); j++) {
				c.shops.add(shops.getInt(j));
			}
			customers.put(c.id, c);
		}
		seq.put("customer", maxKey(customers) + 1);
		seq.put("product", maxKey(products) + 1);
		seq.put("activity", maxKey(activities) + 1);
	}

	private static int maxKey(Map<Integer, ?> m) {
		int max = 0;
		for (int k : m.keySet()) {
			max = Math.max(max, k);
		}
		return max;
	}

	int next(String kind) {
		int id = seq.getOrDefault(kind, 1);
		seq.put(kind, id + 1);
		return id;
	}

	// ---- helpers ----

	public static long now() {
		// Instant, not System.currentTimeMillis: Robolectric rewrites the latter's calls to its
		// own paused clock, and this server may run inside a Robolectric test.
		return Instant.now().getEpochSecond();
	}

	static String format(long seconds) {
		return seconds <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000L));
	}

	static boolean today(long seconds) {
		return seconds > 0 && Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate()
				.equals(LocalDate.now(ZoneId.systemDefault()));
	}

	static double money(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String hashPassword(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("ffdog-stub:" + password).getBytes(StandardCharsets.UTF_8));
			return ShopServer.hex(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	String randomToken() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		return ShopServer.hex(b);
	}

	/** Great-circle distance in metres. */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	// ---- codes ----

	String issueCode(String purpose, String telephone) {
		Code c = new Code();
		c.code = randomDigits(6);
		c.expires = now() + 10 * 60;
		codes.put(purpose + ":" + telephone, c);
		System.out.println("SMS to " + telephone + ": " + c.code + ("register".equals(purpose)
				? " (注册验证码)" : " (找回密码验证码)"));
		return c.code;
	}

	/** The live code of that purpose and telephone, or null. */
	public String liveCode(String purpose, String telephone) {
		Code c = codes.get(purpose + ":" + telephone);
		return c != null && c.expires >= now() ? c.code : null;
	}

	void consumeCode(String purpose, String telephone) {
		codes.remove(purpose + ":" + telephone);
	}

	// ---- customers, shops, products ----

	Customer customerByPhone(String telephone) {
		for (Customer c : customers.values()) {
			if (c.telephone.equals(telephone)) {
				return c;
			}
		}
		return null;
	}

	int supplierNum(Customer c) {
		return c.sender ? c.shops.size() : -1;
	}

	/** 热度: the senders who have bound the shop. */
	List<Customer> sendersOf(Supplier s) {
		List<Customer> list = new ArrayList<>();
		for (Customer c : customers.values()) {
			if (c.sender && c.shops.contains(s.id)) {
				list.add(c);
			}
		}
		return list;
	}

	int hot(int supplierId) {
		Supplier s = suppliers.get(supplierId);
		return s == null ? 0 : sendersOf(s).size();
	}

	/** Shops within the radius of the point, nearest first. */
	List<Supplier> nearby(double lat, double lng) {
		List<Supplier> list = new ArrayList<>();
		for (Supplier s : suppliers.values()) {
			if (distance(lat, lng, s.lat, s.lng) <= radius) {
				list.add(s);
			}
		}
		list.sort(Comparator.comparingInt((Supplier s) -> distance(lat, lng, s.lat, s.lng)).thenComparingInt(s -> s.id));
		return list;
	}

	/** Products of the nearby shops, nearest shop first, then by product id. */
	List<Product> nearbyProducts(double lat, double lng) {
		List<Product> list = new ArrayList<>();
		for (Supplier s : nearby(lat, lng)) {
			for (Product p : products.values()) {
				if (p.supplierId == s.id) {
					list.add(p);
				}
			}
		}
		return list;
	}

	boolean isNew(Product p) {
		return now() - p.addedAt <= newDays * 86400L;
	}

	/** Sold today: the seed's count plus the quantities of orders paid today and not refunded. */
	int soldToday(Product p) {
		int n = p.soldBefore;
		for (Order o : orders.values()) {
			if (o.payStatus != PAY_UNPAYED && today(o.payTime) && o.refundStatus != REFUND_CONFIRM
					&& o.orderStatus != ORDER_CANCELED) {
				for (Line l : o.lines) {
					if (l.productId == p.id) {
						n += l.qty;
					}
				}
			}
		}
		return n;
	}

	List<CartLine> cartOf(int customerId) {
		List<CartLine> list = new ArrayList<>();
		for (CartLine l : cart.values()) {
			if (l.customerId == customerId) {
				list.add(l);
			}
		}
		return list;
	}

	// ---- red packets ----

	Group groupUsing(Packet p) {
		for (Group g : groups.values()) {
			if (!g.cancelled && g.couponId == p.id) {
				return g;
			}
		}
		return null;
	}

	/** 3 used by a live order group, 0 expired, else 1 usable. */
	int packetStatus(Packet p) {
		if (groupUsing(p) != null) {
			return 3;
		}
		return now() > p.end ? 0 : 1;
	}

	/** The activity running now, or null. */
	Activity runningActivity() {
		long now = now();
		for (Activity a : activities.values()) {
			if (a.start <= now && now <= a.end) {
				return a;
			}
		}
		return null;
	}

	boolean received(Customer c, Activity a) {
		for (Packet p : packets.values()) {
			if (p.customerId == c.id && p.activityId == a.id) {
				return true;
			}
		}
		return false;
	}

	// ---- orders ----

	List<Order> ordersOf(Group g) {
		List<Order> list = new ArrayList<>();
		for (int id : g.orderIds) {
			list.add(orders.get(id));
		}
		return list;
	}

	Group groupBySn(String sn) {
		for (Group g : groups.values()) {
			if (g.sn.equals(sn)) {
				return g;
			}
		}
		return null;
	}

	static boolean live(Order o) {
		return o.orderStatus != ORDER_CANCELED && o.orderStatus != 0;
	}

	static double productAmount(Order o) {
		double t = 0;
		for (Line l : o.lines) {
			t += l.price * l.qty;
		}
		return money(t);
	}

	static double orderAmount(Order o) {
		return money(productAmount(o) + (o.shippingId != 0 ? o.shippingFee : 0));
	}

	/** The buyer's order sets of GET /rest/sale/order?type= (null = all live orders). */
	static boolean inBuyerSet(Order o, String type) {
		if (!live(o)) {
			return false;
		}
		boolean paid = o.payStatus == PAY_PAYED || o.payStatus == PAY_REFUND_REQUEST;
		switch (type == null ? "" : type) {
			case "":
				return true;
			case "unpayed":
				return o.payStatus == PAY_UNPAYED;
			case "unship":
				return paid && (o.shipStatus == SHIP_UNSHIPPED || o.shipStatus == SHIP_PREPARING)
						&& o.refundStatus != REFUND_CONFIRM;
			case "unreceive":
				return paid && o.shipStatus == SHIP_SHIPPED && o.refundStatus != REFUND_CONFIRM;
			case "finish":
				return o.shipStatus == SHIP_RECEIVED;
			case "uncomment":
				if (o.shipStatus != SHIP_RECEIVED) {
					return false;
				}
				for (Line l : o.lines) {
					if (l.commented) {
						return false;
					}
				}
				return true;
			default:
				throw ShopServer.fail(400, "未知的订单类型");
		}
	}

	List<Order> buyerOrders(Customer c, String type, boolean unreadOnly) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (o.buyerId == c.id && inBuyerSet(o, type) && !(unreadOnly && o.readers.contains(c.id))) {
				list.add(o);
			}
		}
		list.sort(NEWEST);
		return list;
	}

	/** The sender's sets of GET /rest/sale/ship?status= : 0 to deliver, 1 done. */
	static boolean inSenderSet(Order o, int senderId, int status) {
		if (o.orderStatus == ORDER_CANCELED || o.shippingId != senderId || o.payStatus == PAY_UNPAYED) {
			return false;
		}
		if (status == 0) {
			return (o.shipStatus == SHIP_UNSHIPPED || o.shipStatus == SHIP_PREPARING) && o.refundStatus != REFUND_CONFIRM;
		}
		return o.shipStatus == SHIP_SHIPPED || o.shipStatus == SHIP_RECEIVED || o.refundStatus == REFUND_CONFIRM;
	}

	List<Order> senderOrders(Customer c, int status, boolean unreadOnly) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (inSenderSet(o, c.id, status) && !(unreadOnly && o.readers.contains(c.id))) {
				list.add(o);
			}
		}
		list.sort(NEWEST);
		return list;
	}

	/** Refund requests waiting for this sender, newest request first. */
	List<Order> refundsFor(Customer c) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (o.shippingId == c.id && o.refundStatus == REFUND_REQUEST && o.orderStatus != ORDER_CANCELED) {
				list.add(o);
			}
		}
		list.sort(Comparator.comparingLong((Order o) -> o.refundAsked).thenComparingInt(o -> o.id).reversed());
		return list;
	}

	static final Comparator<Order> NEWEST = Comparator.comparingLong((Order o) -> o.time).thenComparingInt(o -> o.id)
			.reversed();

	GrabRecord recordOf(int orderId, int senderId) {
		for (GrabRecord r : grabRecords.values()) {
			if (r.orderId == orderId && r.senderId == senderId) {
				return r;
			}
		}
		return null;
	}

	GrabEntry entryOf(int orderId) {
		for (GrabEntry e : grabEntries.values()) {
			if (e.orderId == orderId) {
				return e;
			}
		}
		return null;
	}

	/** Whether the entry is still open to senders at all. */
	boolean grabbable(GrabEntry e) {
		Order o = orders.get(e.orderId);
		return e.open && o != null && o.orderStatus != ORDER_CANCELED && o.shippingId == 0 && o.payStatus == PAY_UNPAYED;
	}

	/** The entries this sender may grab now. */
	List<GrabEntry> grabList(Customer c) {
		List<GrabEntry> list = new ArrayList<>();
		if (!c.sender) {
			return list;
		}
		for (GrabEntry e : grabEntries.values()) {
			Order o = orders.get(e.orderId);
			if (grabbable(e) && c.shops.contains(o.supplierId) && o.buyerId != c.id && recordOf(o.id, c.id) == null) {
				list.add(e);
			}
		}
		list.sort(Comparator.comparingInt((GrabEntry e) -> e.id).reversed());
		return list;
	}

	/** Who may open the order: its buyer, its sender, senders with a grab record or the entry listed. */
	boolean visible(Order o, Customer c) {
		if (o.buyerId == c.id || o.shippingId == c.id || recordOf(o.id, c.id) != null) {
			return true;
		}
		GrabEntry e = entryOf(o.id);
		return e != null && c.sender && grabbable(e) && c.shops.contains(o.supplierId) && o.buyerId != c.id;
	}

	/** The discount (in 折, 0 = none) the sender gives the buyer. */
	static double discount(Customer sender, Customer buyer) {
		Double d = sender.follows.get(buyer.id);
		return d == null ? 0 : d;
	}

	/** What the sender charges the buyer for one order: free, or his price times his discount. */
	static double fee(Customer sender, Customer buyer) {
		if (sender.senderFree) {
			return 0;
		}
		double d = buyer == null ? 0 : discount(sender, buyer);
		return money(d > 0 && d < 10 ? sender.senderPrice * d / 10 : sender.senderPrice);
	}

	/** 帮兄 of a buyer: senders who follow him or have been confirmed on one of his live orders. */
	List<Customer> brothersOf(Customer buyer) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Customer c : customers.values()) {
			if (c.sender && c.follows.containsKey(buyer.id)) {
				ids.add(c.id);
			}
		}
		for (Order o : orders.values()) {
			if (o.buyerId == buyer.id && o.shippingId != 0 && o.orderStatus != ORDER_CANCELED) {
				ids.add(o.shippingId);
			}
		}
		ids.remove(buyer.id);
		List<Customer> list = new ArrayList<>();
		for (int id : ids) {
			list.add(customers.get(id));
		}
		return list;
	}

	/** 帮主 of a sender: buyers he follows or has been confirmed for. */
	List<Customer> employersOf(Customer sender) {
		Set<Integer> ids = new LinkedHashSet<>(sender.follows.keySet());
		for (Order o : orders.values()) {
			if (o.shippingId == sender.id && o.orderStatus != ORDER_CANCELED) {
				ids.add(o.buyerId);
			}
		}
		ids.remove(sender.id);
		List<Customer> list = new ArrayList<>();
		for (int id : ids) {
			list.add(customers.get(id));
		}
		return list;
	}

	/** The sender's orders to deliver now (the 未发货 list). */
	int unsend(Customer sender) {
		return senderOrders(sender, 0, false).size();
	}

	/** An order entered another state: everybody sees it as unread again. */
	void changed(Order o) {
		o.readers.clear();
	}

	void tell(int customerId, String content) {
		Message m = new Message();
		m.id = next("message");
		m.customerId = customerId;
		m.content = content;
		m.time = now();
		messages.add(m);
	}

	/** The payment notification's effect (see ShopServer.markPaid). */
	boolean markPaid(String groupSn, String payName) {
		Group g = groupBySn(groupSn);
		if (g == null || g.cancelled) {
			return false;
		}
		boolean any = false;
		for (Order o : ordersOf(g)) {
			if (o.payStatus == PAY_UNPAYED && o.orderStatus != ORDER_CANCELED) {
				o.payStatus = PAY_PAYED;
				o.payTime = now();
				o.payName = payName;
				changed(o);
				any = true;
				if (o.shippingId != 0) {
					tell(o.shippingId, "订单" + o.sn + "已付款，请尽快送货");
				}
			}
		}
		return any;
	}
}
