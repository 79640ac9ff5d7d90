/*
 * Model of the signed-in customer, with the static calls for the customer REST endpoints. Each
 * call puts its form fields in RequestParams and sends them through BctClient with a Handlers
 * factory. Handlers.object with Customer::new parses answers that are customers, and a null parser
 * hands the raw JSONObject to onSuccess. Logout alone uses its own Forwarding subclass, because it
 * must change client state before the caller hears of success.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户 (the signed-in customer). Login, register and GET /rest/customer/me all answer with the
 * same customer object; the two SMS calls answer with the telephone alone (the code goes by SMS
 * and the backend checks it), parsed into a Customer too.
 */
public class Customer {

	public Customer(JSONObject json) {
		// Every field falls back to 0 or "" through JSONHelper, so even the telephone-only SMS
		// answer builds a Customer.
		this.id = JSONHelper.getInt(json, "id");
		this.name = JSONHelper.getString(json, "name");
		this.telephone = JSONHelper.getString(json, "telephone");
		// A Thumbnail is always created; a missing thumbnail object gives empty URLs.
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
		this.is_sender = JSONHelper.getInt(json, "is_sender");
		// Kept as the delivered text, because SendMoney puts it straight into an EditText.
		this.sender_price = JSONHelper.getString(json, "sender_price");
		this.sender_free = JSONHelper.getInt(json, "sender_free");
		// -1 for a customer who is not a sender; otherwise the number of bound shops.
		this.boundSupplierNum = JSONHelper.getInt(json, "supplier_num");
	}

	/** 送货包邮: 1 免费送货, 0 按 sender_price 收费 */
	public int sender_free;

	/**
	 * Server id of the customer; 0 when the answer has no id, as in the SMS answers.
	 */
	private int id;
	private String name;
	private String telephone;
	/**
	 * Never null after construction.
	 */
	private Thumbnail thumbnail;
	/** 1 送货人, 0 普通用户 */
	private int is_sender;
	/** 送货费用 */
	private String sender_price;
	/** 绑定的店铺数, -1 不是送货人 */
	private int boundSupplierNum;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTelephone() {
		return telephone;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public int getIs_sender() {
		return is_sender;
	}

	public String getSender_price() {
		return sender_price;
	}

	public int getBoundSupplierNum() {
		return boundSupplierNum;
	}

	/**
	 * MySendActivity counts binds and unbinds here after the server accepts them, so the session
	 * customer stays current without a reload.
	 */
	public void setBoundSupplierNum(int boundSupplierNum) {
		this.boundSupplierNum = boundSupplierNum;
	}

	/**登录
	 * @param username 帐号(手机号)
	 * @param password 密码
	 * @param callback onSuccess gets the Customer; the screen then passes its id to BctClient.setUid
	 */
	public static void login(String username, String password, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		// Unlike logout, this call leaves BctClient's uid unchanged; the caller has to set it.
		BctClient.POST("/rest/customer/login", params, Handlers.object(callback, Customer::new));
	}

	/**退出登录
	 * On success the client is signed as uid 0 again before the callback runs, so later requests
	 * no longer speak for the customer who left.
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void logout(final BctClientCallback callback) {
		// Uses a Forwarding subclass instead of Handlers.object because the uid has to be reset
		// between the answer arriving and the callback running.
		BctClient.POST("/rest/customer/logout", null, new Handlers.Forwarding(callback) {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Reset first, so any request the callback sends is already signed as uid 0.
				BctClient.getInstance().setUid(0);
				// Success is reported with the raw answer; no Customer is parsed.
				callback.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Only the plain-text failure is overridden here; a JSON failure or one with no
				// answer goes through Forwarding and failureText.
				callback.onFailure(responseString);
			}
		});
	}

	/**注册
	 * @param telephone 已获取验证码的手机号
	 * @param code 用户收到的验证码 (the backend checks it)
	 * @param password 密码
	 * @param callback onSuccess gets the new Customer
	 */
	public static void register(String telephone, String code, String password, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		params.put("code", code);
		params.put("password", password);
		// The new customer is neither stored nor given to BctClient.setUid here; that is left to
		// the caller, as with login.
		BctClient.POST("/rest/customer/register", params, Handlers.object(callback, Customer::new));
	}

	/**注册验证码
	 * @param telephone 手机号
	 * @param callback onSuccess gets a Customer holding the telephone
	 */
	public static void smsCode(String telephone, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		// Apart from the telephone, the Customer this yields holds defaults: id 0 and "" for the
		// other text fields.
		BctClient.POST("/rest/customer/register/code", params, Handlers.object(callback, Customer::new));
	}

	/**忘记密码验证码
	 * @param telephone 已注册的手机号
	 * @param callback onSuccess gets a Customer holding the telephone
	 */
	public static void sendCode(String telephone, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		// Differs from smsCode only in its path; the answer is parsed the same way.
		BctClient.POST("/rest/customer/password/code", params, Handlers.object(callback, Customer::new));
	}

	/**重置密码
	 * @param telephone 手机号
	 * @param code 用户收到的验证码 (the backend checks it)
	 * @param password 新密码
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void ForgetPwd(String telephone, String code, String password, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		params.put("code", code);
		params.put("password", password);
		// Sent as a PUT with a null parser, so onSuccess gets the raw answer object.
		BctClient.PUT("/rest/customer/password", params, Handlers.object(callback, null));
	}

	/**用户信息
	 * Same endpoint as Info, OrderCount and TipsState, read here for the customer's own keys.
	 * @param callback onSuccess gets the Customer
	 */
	public static void getCustomerInfo(final BctClientCallback callback) {
		// Only id, name, telephone, thumbnail and the sender fields are kept; any other key in the
		// answer is ignored.
		BctClient.GET("/rest/customer/me", null, Handlers.object(callback, Customer::new));
	}

	/**修改一项用户信息
	 * The key itself is the name of the one form field sent, e.g. name=张三 or sender_free=1.
	 * @param key name, photo, sender_price 或 sender_free
	 * @param value 新值
	 * @param callback onSuccess gets the updated Customer
	 */
	public static void updateInfoKV(String key, String value, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		// key is used as given for the field name; nothing here limits it to the four documented
		// names.
		params.put(key, value);
		BctClient.PUT("/rest/customer/me", params, Handlers.object(callback, Customer::new));
	}

	/**推送 token
	 * A null token is left out by RequestParams, which the server takes as clearing it.
	 * @param token 信鸽推送 token
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void updateToken(String token, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		BctClient.PUT("/rest/customer/token", params, Handlers.object(callback, null));
	}

	/**上传当前位置
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void updateCoordinate(double latitude, double longitude, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		BctClient.PUT("/rest/customer/coordinate", params, Handlers.object(callback, null));
	}

	/**意见反馈
	 * @param content 反馈内容
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void feedback(String content, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		BctClient.POST("/rest/customer/feedback", params, Handlers.object(callback, null));
	}

	/**提现到已绑定的银行卡
	 * @param money 金额
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void fetchMoney(String money, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		// money stays as the caller's text; it is neither parsed nor range-checked before it is
		// sent.
		params.put("money", money);
		BctClient.POST("/rest/customer/money", params, Handlers.object(callback, null));
	}

	/**绑定银行卡并提现
	 * @param truename 收款人姓名
	 * @param telephone 收款人电话
	 * @param bank_sn 银行卡号
	 * @param bank_name 开户银行
	 * @param address 开户行地址
	 * @param money 金额
	 * @param province 省
	 * @param city 市
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void fetchMoney(String truename, String telephone, String bank_sn, String bank_name,
			String address, String money, String province, String city, final BctClientCallback callback) {
		// Posts to the same path as the money-only overload, with the card fields added to the
		// same request.
		RequestParams params = new RequestParams();
		params.put("truename", truename);
		params.put("telephone", telephone);
		params.put("bank_sn", bank_sn);
		params.put("bank_name", bank_name);
		params.put("address", address);
		params.put("money", money);
		params.put("province", province);
		params.put("city", city);
		BctClient.POST("/rest/customer/money", params, Handlers.object(callback, null));
	}

	/**已绑定的银行卡
	 * @param callback onSuccess gets a BankCard; its bankSN is "" while no card is bound
	 */
	public static void getbankCard(final BctClientCallback callback) {
		BctClient.GET("/rest/customer/bankcard", null, Handlers.object(callback, BankCard::new));
	}
}
