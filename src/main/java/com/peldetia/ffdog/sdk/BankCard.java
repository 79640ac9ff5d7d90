/*
 * Wraps bank card JSON, but only bank_sn is read; the other public fields keep Java defaults until
 * assigned.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.JSONHelper;

import org.json.JSONObject;

public class BankCard {

	public BankCard(JSONObject jObjcet){
		this.bankSN = JSONHelper.getString(jObjcet, "bank_sn");
	}
	
	public int cardId;
    public int customerId;
    public int id;
    public String bankSN;
    public String province;
    public String city;
    public String truename;
}
