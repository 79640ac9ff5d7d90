/*
 * Model of one product comment read from JSON, with the static call that loads a product's
 * comments as a list of these models.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import org.json.JSONObject;

/**
 * 商品评论
 */
public class Comment {

	public Comment(JSONObject json) {
		// A missing key becomes "", so rows can set their text without null checks.
		this.name = JSONHelper.getString(json, "name");
		this.content = JSONHelper.getString(json, "content");
		this.add_time_format = JSONHelper.getString(json, "add_time_format");
	}

	/** 评论人 */
	private String name;
	private String content;
	/** 评论时间, already formatted by the server */
	private String add_time_format;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getAdd_time_format() {
		return add_time_format;
	}

	/**商品评论列表
	 * @param productId 商品id
	 * @param callback onSuccess gets a List of Comment, newest first
	 */
	public static void getComment(int productId, final BctClientCallback callback) {
		// Handlers.list builds one Comment from each array element through this constructor; the
		// request sends no parameters.
		BctClient.GET("/rest/product/" + productId + "/comment", null, Handlers.list(callback, Comment::new));
	}
}
