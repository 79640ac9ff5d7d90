/*
 * Copies the consignee, telephone and address strings from a JSON object into public fields at
 * construction.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.JSONHelper;

import org.json.JSONObject;

public class Receiver {
	public String consignee;
	public String telephone;
	public String address;
	
	public Receiver(JSONObject json){
		this.consignee = JSONHelper.getString(json, "consignee");
		this.telephone = JSONHelper.getString(json, "telephone");
		this.address = JSONHelper.getString(json, "address");
	}

}
