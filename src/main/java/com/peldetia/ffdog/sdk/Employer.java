/*
 * Extends Sender with a follow flag and a discount, and fetches the employer list from
 * /rest/customer/bz. The JSON constructor lets Sender parse the shared keys first, then reads
 * is_follow and discount. getEmployer wraps each array element this way and forwards start,
 * finish, success and string failures to the callback.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Employer extends Sender{
	public Employer(JSONObject json) {
		super(json);
		// Field initializers run after super(json) and before this line, so followStatus is first
		// set to 0 and then replaced by the is_follow value.
		this.followStatus = JSONHelper.getInt(json , "is_follow");
		this.employerDiscount = JSONHelper.getFloat(json, "discount");
	}
	private String followStatuName;

	private int followStatus = 0;
	private float employerDiscount;
	
	/**
	 * Any value other than 1, including 0 and -1, maps to the second (not followed) label.
	 */
	public String getFollowStatuName() {
		if(followStatus==1){
			followStatuName = "已关注";
		}else{
			followStatuName = "未关注";
		}
		return followStatuName;
	}
	
	/** Values of 10 or more are reported as 0. */
	public float getEmployerDiscount() {
		if(employerDiscount >= 10){
			return 0;
		}else {
			return employerDiscount;
		}
	}
	public void setEmployerDiscount(float discount) {
		this.employerDiscount = discount;
	}
	
	public void setFollowStatus(int status){
		this.followStatus = status;
	}
	public int getFollowStatus(){
		return followStatus;
	}

	public static void getEmployer(final BctClientCallback callback){
		BctClient.GET("/rest/customer/bz", null, new Handlers.Forwarding(callback) {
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
					JSONArray response) {
				List<Employer> data = new ArrayList<Employer>();
				for(int i=0; i<response.length();i++){
					Employer employer = new Employer(JSONHelper.getJSONObject(response, i));
					data.add(employer);
				}
				callback.onSuccess(data);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				callback.onFailure(responseString);
			}
		});
	}
	
	

}
