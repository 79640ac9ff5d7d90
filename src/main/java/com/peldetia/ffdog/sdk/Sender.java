/*
 * Models a sender record parsed from server JSON, and holds static request methods that fetch or
 * change such records through BctClient. Each request method builds its path and optional
 * RequestParams, then either turns the JSON reply into Sender objects or passes the raw object to
 * the BctClientCallback. The JSON constructor fills most fields, while a no-arg constructor makes
 * bare items that getSelectSender marks with isTitle to head groups in one flat list. Employer
 * extends this class and reuses the same constructor.
 */
package com.peldetia.ffdog.sdk;

import android.util.Log;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Thumbnail;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**对应接口返回数据
 *
 */
public class Sender {
	/**
	 * Marks a heading row rather than a real sender; of the shown methods, only getSelectSender
	 * sets it, together with titleName.
	 */
	public boolean isTitle = false;
	public String titleName;
	/**
	 * Leaves every field at its Java default; it is used for title items, whose other getters then
	 * return 0 or null.
	 */
	public Sender(){
	}
	/**
	 * Each field reads its own key: zhekou takes "discount" while the private discount takes
	 * "shipping_discount". The thumbnail is always a new Thumbnail built from whatever the nested
	 * lookup yields.
	 */
	public Sender(JSONObject json) {
		this.grad_id =JSONHelper.getInt(json, "grad_id");
		this.id = JSONHelper.getInt(json, "id");
		this.name = JSONHelper.getString(json, "name");
		this.telephone = JSONHelper.getString(json, "telephone");
		this.username = JSONHelper.getString(json, "username");
		this.sender_price = JSONHelper.getFloat(json, "sender_price");
		this.thumbnail = new Thumbnail(JSONHelper.getJSONObject(json, "thumbnail"));
		this.unsend = JSONHelper.getInt(json, "unsend");
		this.money = JSONHelper.getFloat(json, "money");
		this.norecive = JSONHelper.getFloat(json, "norecive");
		this.orders = JSONHelper.getString(json, "orders");
		this.total = JSONHelper.getFloat(json, "total");
		this.discount = JSONHelper.getFloat(json, "shipping_discount");
		this.distance = JSONHelper.getInt(json, "distance");
		this.praise = JSONHelper.getInt(json,"like");
		grad_status_name = JSONHelper.getString(json, "grad_status_name");
		this.zhekou = JSONHelper.getFloat(json, "discount");
		this.attention = JSONHelper.getInt(json, "follow");
		this.grad_status = JSONHelper.getInt(json,"grad_status");
	}
	/** "like" */
	private int praise;
	

	/**
	 * 送货员折扣
	 */
	public float zhekou;

	/** "shipping_discount" */
	private float discount;

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	/**
	 * Returns the stored shipping_discount scaled by ten, so 0.85 becomes 8.5. The setter stores
	 * its argument unscaled, so setDiscount(0.85) followed by getDiscount() gives 8.5.
	 */
	public float getDiscount() {
		return discount * 10;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**送货员状态*/
	public int grad_status;
	/**0--》未关注-1--》已关注*/
	public int attention;
	/**送货员状态名称*/
	public String grad_status_name;
	/**
	 * grad_id, grad_status and grad_status_name are public and read from keys of the same names;
	 * attention comes from the follow key.
	 */
	public int grad_id;
	private int id;
	private String name;
	private String telephone;
	private String username;
	private float sender_price;
	private Thumbnail thumbnail;
	private int unsend;
	private float money;
	private float norecive;
	private String orders;
	private float total;

	private int distance;
	/**
	 * The JSON constructor leaves isBx, sn, amount, day and order_id at their defaults; they
	 * change only through direct assignment or the setters below.
	 */
	public boolean isBx = false;
	private String sn;
	private String amount;
	private String day;
	private int order_id;

	public int getOrder_id() {
		return order_id;
	}

	public void setOrder_id(int order_id) {
		this.order_id = order_id;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public int getUnsend() {
		return unsend;
	}

	public void setUnsend(int unsend) {
		this.unsend = unsend;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Thumbnail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public float getNorecive() {
		return norecive;
	}

	public void setNorecive(float norecive) {
		this.norecive = norecive;
	}

	public String getOrders() {
		return orders;
	}

	public void setOrders(String orders) {
		this.orders = orders;
	}

	public float getSender_price() {
		return sender_price;
	}

	public void setSender_price(float sender_price) {
		this.sender_price = sender_price;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public float getTotal() {
		return total;
	}

	public void setTotal(float total) {
		this.total = total;
	}


	/**幫兄
	 * @param callback
	 */
	public static void getBrother(final BctClientCallback callback) {
		// Each element of the JSON array becomes a Sender, in array order. The list goes to
		// callback.onSuccess, and start, finish and string failures are forwarded as they occur.
		BctClient.GET("/rest/customer/bx", null, new Handlers.Forwarding(callback) {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<Sender> senders = new ArrayList<Sender>();
				int len = response.length();
				for (int i = 0; i < len; i++) {
					senders.add(new Sender(JSONHelper.getJSONObject(response, i)));
				}
				callback.onSuccess(senders);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}

	/**货员--我的收入
	 * @param callback
	 */
	public static void getBalance(final BctClientCallback callback) {
		// Uses the plain library handler and overrides both failure forms. A non-JSON error body
		// arrives as responseString, and a JSON error body arrives as errorResponse, which
		// Handlers.failureText turns into the text given to the callback.
		BctClient.GET("/rest/customer/money", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The whole reply object is parsed as a single Sender, so only the keys the JSON
				// constructor reads, such as money, norecive, orders and total, are kept.
				Sender sender = new Sender(response);
				callback.onSuccess(sender);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The superclass call runs first; the body text is then logged under BctClient.TAG
				// before the callback hears of the failure.
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(BctClient.TAG, responseString);
				callback.onFailure(responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.onFailure(Handlers.failureText(throwable, errorResponse));
			}

			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}
		});
	}

	/**获取送货员列表
	 * @param latiude 维度
	 * @param longitude 经度
	 * @param orderId 订单id
	 * @param callback
	 */
	public static void getSenderList(double latiude,double longitude,int orderId,
			final BctClientCallback callback){
		// latitude, longitude and order_id go out as query parameters of the GET.
		RequestParams param = new RequestParams();
		param.put("latitude", latiude);
		param.put("longitude", longitude);
		param.put("order_id", orderId);
		BctClient.GET("/rest/customer/sender", param, new Handlers.Forwarding(callback) {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}

			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			// A single-object reply is passed to the superclass unchanged; Sender parsing happens
			// only for an array reply, below.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				List<Sender> senders = new ArrayList<Sender>();
				for(int i=0; i<response.length(); i++){
					Sender sender = new Sender(JSONHelper.getJSONObject(response, i));
					senders.add(sender);
				}
				callback.onSuccess(senders);
			}
		});
	}

	/**关注送货员
	 * @param id
	 * @param callback
	 */
	public static void followEmployer(int id,final BctClientCallback callback ){
		// The request carries an empty parameter set. The target id travels only in the path, and
		// the reply object goes to the callback unparsed.
		RequestParams params =new RequestParams();
		BctClient.POST("/rest/customer/bz/"+id+"/follow", params , new Handlers.Forwarding(callback) {
			
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}
	/**取消关注送货员
	 * @param id
	 * @param callback
	 */
	public static void unfollowEmployer(int id,final BctClientCallback callback){
		// Uses the same path as followEmployer, with DELETE instead of POST; no parameters are
		// sent, and the reply object is passed through unparsed.
		BctClient.DELETE("/rest/customer/bz/"+id+"/follow", new Handlers.Forwarding(callback) {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}
	/**修改快递员包邮范围
	 * @param id 快递员id
	 * @param discount
	 * @param callback
	 */
	public static void employerShipFree(int id,float discount, BctClientCallback callback){
		// The discount value is posted exactly as given, with no range check, to the
		// bz/{id}/discount path.
		RequestParams params =new RequestParams();
		params.put("discount", discount);
		BctClient.POST("/rest/customer/bz/"+id+"/discount", params, new Handlers.Forwarding(callback) {
			@Override
			public void onStart() {
				callback.onStart();
			}
			@Override
			public void onFinish() {
				callback.onFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				callback.onSuccess(response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}
	
	/**
	 * Loads the senders for an order: "bx" entries first, then "others", each group headed by a title item.
	 */
	public static void getSelectSender(String order_id,final BctClientCallback callback){
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		// The order id goes as a query parameter, while the path itself carries a fixed 0 segment.
		BctClient.GET("/rest/sale/order/grad/0/confirm", params, new Handlers.Forwarding(callback) {
			
			@Override
			public void onStart() {
				callback.onStart();
			}
			
			@Override
			public void onFinish() {
				callback.onFinish();
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The reply holds a senders object with two arrays, bx and others. Each non-empty
				// array adds one title item followed by its entries, so bx with 2 items and others
				// with 3 yields 7 list items: title, 2, title, 3.
				List<Sender> senders =new ArrayList<Sender>();
				JSONObject jsonObject = JSONHelper.getJSONObject(response, "senders");
				JSONArray bxArray = JSONHelper.getJSONArray(jsonObject, "bx");
				
				// An empty group adds nothing, not even its title; if both groups are empty, the
				// callback gets an empty list.
				if(bxArray.length()>0){
					Sender sender = new Sender();
					sender.isTitle = true;
					sender.titleName = "我的帮兄";
					senders.add(sender);
					for(int i=0;i<bxArray.length();i++){
						senders.add(new Sender(JSONHelper.getJSONObject(bxArray, i)));
					}
				}
				
				JSONArray othersArray = JSONHelper.getJSONArray(jsonObject, "others");
				
				if(othersArray.length()>0){
					Sender sender = new Sender();
					sender.isTitle = true;
					sender.titleName = "其他送货人";
					senders.add(sender);
					for(int i=0;i<othersArray.length();i++){
						senders.add(new Sender(JSONHelper.getJSONObject(othersArray, i)));
					}
				}
				
				
				
				
				callback.onSuccess(senders);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}




}
