/*
 * Model of a delivery address, filled from JSON or through setters, with the calls that list, add
 * and delete the customer's addresses. Listing and adding come back as CustomerAddress objects
 * through Handlers; deleting gives the raw answer object.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 收货地址
 */
public class CustomerAddress {

	/**
	 * An empty address; ManagerAddress fills one from the add screen's result.
	 */
	public CustomerAddress() {
	}

	public CustomerAddress(JSONObject json) {
		// A missing id reads as 0, the same value the no-argument constructor leaves in place.
		this.id = JSONHelper.getInt(json, "id");
		this.name = JSONHelper.getString(json, "name");
		this.telephone = JSONHelper.getString(json, "telephone");
		this.address = JSONHelper.getString(json, "address");
	}

	private int id;
	/** 收货人 */
	private String name;
	private String telephone;
	private String address;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**地址列表
	 * Newest first: the screens take element 0 as the default address.
	 * @param callback onSuccess gets a List of CustomerAddress
	 */
	public static void getAddressSet(final BctClientCallback callback) {
		// The list keeps the server's order; nothing here sorts it.
		BctClient.GET("/rest/customer/address", null, Handlers.list(callback, CustomerAddress::new));
	}

	/**添加地址
	 * @param address 地址
	 * @param name 收货人
	 * @param telephone 电话
	 * @param callback onSuccess gets the new CustomerAddress, id included
	 */
	public static void addAddress(String address, String name, String telephone, final BctClientCallback callback) {
		RequestParams params = new RequestParams();
		params.put("address", address);
		params.put("name", name);
		params.put("telephone", telephone);
		// The answer is parsed as one address, so callers get the server-assigned id without
		// reloading the list.
		BctClient.POST("/rest/customer/address", params, Handlers.object(callback, CustomerAddress::new));
	}

	/**删除地址
	 * @param id 地址id
	 * @param callback onSuccess gets the answer JSONObject
	 */
	public static void deleteAddress(int id, final BctClientCallback callback) {
		// The id travels only in the path; this DELETE sends no parameters.
		BctClient.DELETE("/rest/customer/address/" + id, Handlers.object(callback, null));
	}
}
