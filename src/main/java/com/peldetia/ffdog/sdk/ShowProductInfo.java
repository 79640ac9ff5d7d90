/*
 * Parses a paged product reply: pageCount comes from the nested pages object, and each element of
 * the data array becomes a Product, kept in array order.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowProductInfo {
	private int pageCount;
	private List<Product> products;
	public ShowProductInfo(JSONObject json){
	JSONObject pags=JSONHelper.getJSONObject(json, "pages");
	this.pageCount=JSONHelper.getInt(pags, "pageCount");
	JSONArray arry=JSONHelper.getJSONArray(json, "data");
	products=new ArrayList<Product>();
	for(int i = 0 ; i <arry.length();i++){
		Product item = new Product(JSONHelper.getJSONObject(arry, i));
		products.add(item);
	}
	}
}
