/*
 * Fetches the record at /rest/customer/me with one GET and hands it to a BctClientCallback as a
 * TipsState. The anonymous handler relays start, finish, success and failure to that callback, and
 * builds the state from the response on success. The constructor reads most counters from the
 * response's "news" object and one from its "sender" object. Each is...Tips method tests one
 * counter for a positive value, and isMyTips combines them.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class TipsState {

    public int noPay = 0; // 待付款
    public int noShip = 0; // 待发货
    public int noReceive = 0; // 待收货
    public int finish = 0; // 已完成
    public int noComment = 0; // 待评论

    public int senderNoShip = 0; // 外送员待发货
    public int senderFinish = 0; // 外送员待完成
    public int grabs = 0; // 外送员抢单
    /**
     * Read from "news" like most counters, but it has no is...Tips method and isMyTips ignores it.
     */
    public int sender_refund;

    /**
     * 获取订单统计
     */
    public static void getOrderStatistics(final BctClientCallback callback) {
        BctClient.GET("/rest/customer/me", null,
                new Handlers.Forwarding(callback) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        callback.onSuccess(new TipsState(response));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Only the response text reaches the callback; the status code and
                        // throwable are not passed on.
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

                });
    }

    public TipsState(JSONObject json) {
        JSONObject newsJson = JSONHelper.getJSONObject(json, "news");
        this.noPay = JSONHelper.getInt(newsJson, "no_pay");
        this.noComment = JSONHelper.getInt(newsJson, "no_comment");
        this.finish = JSONHelper.getInt(newsJson, "finish");
        this.noReceive = JSONHelper.getInt(newsJson, "no_receive");
        this.noShip = JSONHelper.getInt(newsJson, "no_ship");
        this.senderFinish = JSONHelper.getInt(newsJson, "sender_finish");
        this.grabs = JSONHelper.getInt(newsJson, "sender_grabs");
        // Both this and noShip use the key "no_ship", so only the enclosing object tells them
        // apart: {"news":{"no_ship":2},"sender":{"no_ship":5}} gives noShip 2 and senderNoShip 5.
        JSONObject senderJson = JSONHelper.getJSONObject(json, "sender");
        this.senderNoShip = JSONHelper.getInt(senderJson, "no_ship");

        this.sender_refund = JSONHelper.getInt(newsJson, "sender_refund");

    }

    /**
     * Counts of zero or below give false; only a strictly positive count raises a tip.
     */
    public boolean isNoPayTips() {
        return noPay > 0;
    }

    public boolean isNoShipTips() {
        return noShip > 0;
    }

    public boolean isNOReceiveTips() {
        return noReceive > 0;
    }

    public boolean isFinishTips() {
        return finish > 0;
    }

    public boolean isNoCommentTips() {
        return noComment > 0;
    }

    public boolean isSenderNoShipTips() {
        return senderNoShip > 0;
    }

    public boolean isSenderFinishTips() {
        return senderFinish > 0;
    }

    public boolean isGrabTips() {
        return grabs > 0;
    }

    /**
     * True when any of eight counters is positive, e.g. all zero except grabs = 1 returns true;
     * sender_refund is not among them.
     */
    public boolean isMyTips() {
        return isFinishTips() || isGrabTips() || isNoCommentTips()
                || isNoPayTips() || isNOReceiveTips() || isSenderFinishTips()
                || isSenderNoShipTips() || isNoShipTips();
    }

}
