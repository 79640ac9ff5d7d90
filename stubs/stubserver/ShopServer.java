// Part of the stand-in for the shop's REST backend (the server BctClient talks to): the HTTP
// core. Routes by verb + path pattern, checks BctClient's signature, parses query, form and
// multipart parameters, and answers JSON on success or plain text (4xx) on refusal. The routes
// live in AccountApi, CatalogApi, CartApi, OrderApi and SenderApi; the data in Store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ShopServer {

	/** The manifest's client_id and client_secret, which BctClient signs with. */
	public static final String APP_ID = "ffdog-android";
	public static final String APP_SECRET = "ffdog-local-secret";

	/** Whether a route needs a signed-in customer (uid of an existing customer). */
	public static final boolean LOGIN = true, PUBLIC = false;

	/** A route's answer: a JSONObject or a JSONArray. */
	public interface Handler {
		Object handle(Req q);
	}

	/** A refusal: its text goes back as plain text with the status. */
	public static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String text) {
			super(text);
			this.status = status;
		}
	}

	public static Fail fail(int status, String text) {
		return new Fail(status, text);
	}

	/** An uploaded file part of a multipart body. */
	public static final class Part {
		public final String filename, contentType;
		public final byte[] bytes;

		Part(String filename, String contentType, byte[] bytes) {
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** One request as the routes see it. */
	public static final class Req {
		public final String verb, path;
		/** Query string and form fields; a field sent twice keeps its last value. */
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, Part> files = new HashMap<>();
		final Map<String, String> vars = new HashMap<>();
		/** The signature's uid and, when it names a customer, that customer. */
		public int uid;
		public Store.Customer me;
		/** The BCTLOCATION header (0/0 when absent). */
		public double lat, lng;
		/** http://host:port the client called, for absolute image URLs. */
		public String base;

		Req(String verb, String path) {
			this.verb = verb;
			this.path = path;
		}

		/** The parameter as sent, or null when absent. */
		public String str(String name) {
			return params.get(name);
		}

		/** The parameter trimmed, "" when absent. */
		public String text(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		public boolean has(String name) {
			return params.containsKey(name);
		}

		/** An integer parameter; def when absent or empty; 400 when not an integer. */
		public int integer(String name, int def) {
			String v = text(name);
			if (v.isEmpty()) {
				return def;
			}
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw fail(400, "参数错误");
			}
		}

		/** A decimal parameter, or null when absent, empty or not a number. */
		public Double number(String name) {
			String v = text(name);
			if (v.isEmpty()) {
				return null;
			}
			try {
				double d = Double.parseDouble(v);
				return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public String var(String name) {
			return vars.get(name);
		}

		public int id(String name) {
			return Integer.parseInt(vars.get(name));
		}

		/**
		 * The request's position: latitude/longitude parameters when sent (400 坐标错误 when
		 * not numbers), else the BCTLOCATION header.
		 */
		public double[] position() {
			if (has("latitude") || has("longitude")) {
				Double la = number("latitude"), lo = number("longitude");
				if (la == null || lo == null) {
					throw fail(400, "坐标错误");
				}
				return new double[] { la, lo };
			}
			return new double[] { lat, lng };
		}
	}

	private static final class Route {
		final String verb;
		final Pattern pattern;
		final List<String> names;
		final boolean login;
		final Handler handler;

		Route(String verb, Pattern pattern, List<String> names, boolean login, Handler handler) {
			this.verb = verb;
			this.pattern = pattern;
			this.names = names;
			this.login = login;
			this.handler = handler;
		}
	}

	private final String appId, appSecret;
	private final Store store;
	private final List<Route> routes = new ArrayList<>();
	private final HttpServer http;
	private final ExecutorService executor;
	private final boolean verbose = Boolean.getBoolean("stubserver.verbose");

	private ShopServer(int port, String appId, String appSecret) throws IOException {
		this.appId = appId;
		this.appSecret = appSecret;
		this.store = Store.seeded();
		AccountApi.register(this);
		CatalogApi.register(this);
		CartApi.register(this);
		OrderApi.register(this);
		SenderApi.register(this);
		http = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::exchange);
	}

	/** Starts a server on port with fresh state from seed.json, signed with the manifest's client. */
	public static ShopServer start(int port) {
		return start(port, APP_ID, APP_SECRET);
	}

	public static ShopServer start(int port, String appId, String appSecret) {
		try {
			ShopServer server = new ShopServer(port, appId, appSecret);
			server.http.start();
			System.out.println("stubserver: listening on port " + server.getPort());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("stubserver: cannot listen on port " + port, e);
		}
	}

	/** Stops at once and frees the port. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		System.out.println("stubserver: stopped");
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The in-memory data, for tests that want to look. */
	public Store store() {
		return store;
	}

	/**
	 * What the payment provider's notification would do (no such notification reaches this
	 * server: the payment SDK stand-ins answer unpaid): every unpaid order of the group becomes
	 * paid. False when the group is unknown, cancelled or has no unpaid order.
	 */
	public boolean markPaid(String groupSn, String payName) {
		synchronized (store) {
			return store.markPaid(groupSn, payName == null ? "支付宝" : payName);
		}
	}

	/** Adds a route; {name} in pattern stands for an id (digits), {sn} for letters and digits. */
	void route(String verb, String pattern, boolean login, Handler handler) {
		List<String> names = new ArrayList<>();
		Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
		StringBuilder regex = new StringBuilder();
		int last = 0;
		while (m.find()) {
			regex.append(Pattern.quote(pattern.substring(last, m.start())));
			names.add(m.group(1));
			regex.append(m.group(1).equals("sn") ? "([A-Za-z0-9]+)" : "(\\d{1,9})");
			last = m.end();
		}
		regex.append(Pattern.quote(pattern.substring(last)));
		routes.add(new Route(verb, Pattern.compile(regex.toString()), names, login, handler));
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String verb = ex.getRequestMethod().toUpperCase();
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (verb.equals("GET") && path.startsWith("/files/")) {
				serveImage(ex, path);
				return;
			}
			Req q = new Req(verb, path);
			String host = ex.getRequestHeaders().getFirst("Host");
			q.base = "http://" + (host != null ? host : "localhost:" + getPort());
			parseQuery(ex.getRequestURI().getRawQuery(), q.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && type != null) {
				String lower = type.toLowerCase();
				if (lower.startsWith("application/x-www-form-urlencoded")) {
					parseQuery(new String(body, StandardCharsets.UTF_8), q.params);
				} else if (lower.startsWith("multipart/form-data")) {
					parseMultipart(type, body, q);
				}
			}
			readLocation(ex.getRequestHeaders().getFirst("BCTLOCATION"), q);
			Object answer;
			int status = 200;
			try {
				answer = dispatch(ex.getRequestHeaders().getFirst("Authorization"), q);
			} catch (Fail f) {
				status = f.status;
				answer = f.getMessage();
			}
			if (verbose) {
				System.out.println("stubserver: " + verb + " " + path + " " + q.params.keySet() + " uid=" + q.uid
						+ " -> " + status);
			}
			if (answer instanceof String) {
				send(ex, status, "text/plain; charset=UTF-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object dispatch(String authorization, Req q) {
		Route found = null;
		boolean pathKnown = false;
		for (Route r : routes) {
			Matcher m = r.pattern.matcher(q.path);
			if (!m.matches()) {
				continue;
			}
			pathKnown = true;
			if (r.verb.equals(q.verb)) {
				found = r;
				for (int i = 0; i < r.names.size(); i++) {
					q.vars.put(r.names.get(i), m.group(i + 1));
				}
				break;
			}
		}
		if (found == null) {
			throw fail(pathKnown ? 405 : 404, "接口不存在");
		}
		q.uid = checkSignature(authorization);
		synchronized (store) {
			q.me = q.uid > 0 ? store.customers.get(q.uid) : null;
			if (found.login && q.me == null) {
				throw fail(401, "请先登录");
			}
			Object answer = found.handler.handle(q);
			if (!(answer instanceof JSONObject) && !(answer instanceof JSONArray)) {
				throw new IllegalStateException("route answered " + answer);
			}
			return answer;
		}
	}

	/**
	 * BctClient's preemptive Basic auth: user "uid-appId-timestamp-device", password the
	 * lowercase hex HMAC-SHA256 of the user keyed by md5(appSecret + timestamp). Returns the uid.
	 */
	private int checkSignature(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			throw fail(401, "签名错误");
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw fail(401, "签名错误");
		}
		int colon = decoded.lastIndexOf(':');
		if (colon < 0) {
			throw fail(401, "签名错误");
		}
		String user = decoded.substring(0, colon), password = decoded.substring(colon + 1);
		// appId may itself hold '-': the uid is before the first '-', the device after the last,
		// the timestamp before that.
		int first = user.indexOf('-'), lastDash = user.lastIndexOf('-');
		int tsDash = lastDash > 0 ? user.lastIndexOf('-', lastDash - 1) : -1;
		if (first <= 0 || tsDash <= first) {
			throw fail(401, "签名错误");
		}
		String uidText = user.substring(0, first);
		String app = user.substring(first + 1, tsDash);
		String timestamp = user.substring(tsDash + 1, lastDash);
		if (!app.equals(appId) || !uidText.matches("\\d{1,9}") || timestamp.isEmpty()) {
			throw fail(401, "签名错误");
		}
		String expected = hmacSha256Hex(user, md5Hex(appSecret + timestamp));
		if (!expected.equals(password)) {
			throw fail(401, "签名错误");
		}
		return Integer.parseInt(uidText);
	}

	static String md5Hex(String s) {
		try {
			return hex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmacSha256Hex(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/** "lat-lng" as BctClient writes it (either number may carry its own minus sign). */
	private static void readLocation(String header, Req q) {
		if (header == null) {
			return;
		}
		Matcher m = Pattern.compile("\\s*(-?[0-9.Ee]+)-(-?[0-9.Ee]+)\\s*").matcher(header);
		if (m.matches()) {
			try {
				q.lat = Double.parseDouble(m.group(1));
				q.lng = Double.parseDouble(m.group(2));
			} catch (NumberFormatException ignored) {
				// left at 0/0
			}
		}
	}

	private static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				throw fail(400, "参数错误");
			}
		}
	}

	private static void parseMultipart(String contentType, byte[] body, Req q) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) {
			throw fail(400, "参数错误");
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLine(body, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int next = indexOf(body, delimiter, dataStart);
			if (next < 0) {
				break;
			}
			int dataEnd = next - 2; // the CRLF before the delimiter
			if (dataEnd < dataStart) {
				dataEnd = dataStart;
			}
			byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(headers);
			String type = ct.find() ? ct.group(1).trim() : "";
			if (name != null) {
				if (filename != null) {
					q.files.put(name, new Part(filename, type, data));
				} else {
					q.params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int skipLine(byte[] b, int from) {
		for (int i = from; i + 1 < b.length; i++) {
			if (b[i] == '\r' && b[i + 1] == '\n') {
				return i + 2;
			}
		}
		return b.length;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** An uploaded file, else one of the placeholder pictures shipped beside this class (Views.thumb). */
	private void serveImage(HttpExchange ex, String path) throws IOException {
		String name = path.substring("/files/".length());
		byte[] bytes = null;
		String type = "image/png";
		synchronized (store) {
			Store.FileBlob f = store.files.get(name);
			if (f != null) {
				bytes = f.bytes;
				type = f.contentType;
			}
		}
		if (bytes == null && name.matches("[a-z]+\\.png")) {
			try (InputStream in = ShopServer.class.getResourceAsStream(name)) {
				bytes = in != null ? readAll(in) : null;
			}
		}
		if (bytes == null) {
			send(ex, 404, "text/plain; charset=UTF-8", "图片不存在".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, type, bytes);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
