/*
 * One shared Wxpay holds the pay state: the context and WeChat API handle from setContext, then
 * the serial and total set before each payment. Calls must come in that order, since wxPay reads
 * all of them. wxPay fills a PayReq, signs it with an upper-case MD5 over its fields and the key
 * from Constants, and hands it to the WeChat app.
 */
package com.peldetia.pay.wx;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldetia.pay.PayActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.gallarel.Constants;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Pays an order group through WeChat. MainActivity gives it the context once; PayActivity sets the
 * serial and total and calls wxPay. When WeChat does not take the request (not installed), it
 * broadcasts PayActivity.ACTION_PAY_FAILURE; when WeChat takes it, WeChat's own answer decides.
 */
public class Wxpay {

	private static final String TAG = "Wxpay";
	/**
	 * Created lazily and shared; a later setSn or setTotal overwrites the values of any payment
	 * before it.
	 */
	private static Wxpay instance;

	private Context context;
	private IWXAPI api;
	private String sn;
	private float total;

	private Wxpay() {
	}

	public static synchronized Wxpay getInstance() {
		if (instance == null) {
			instance = new Wxpay();
		}
		return instance;
	}

	public void setContext(Context context) {
		// The application context is kept, so the long-lived singleton does not hold an activity;
		// the given context is used only when there is none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Each call replaces the API handle with a new one registered under the same app id.
		api = WXAPIFactory.createWXAPI(this.context, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setTotal(float total) {
		this.total = total;
	}

	public void wxPay() {
		// Without setContext the API handle is null as well, so stopping here avoids a
		// NullPointerException at sendReq.
		if (context == null) {
			Log.e(TAG, "no context set; cannot pay " + sn);
			return;
		}
		PayReq req = new PayReq();
		req.appId = Constants.APP_ID;
		req.partnerId = Constants.MCH_ID;
		// No unified order is placed to give a prepay id, so the request carries the order
		// serial.
		req.prepayId = sn;
		req.packageValue = "Sign=WXPay";
		// A random UUID with its dashes removed: 32 hex characters, different for every request.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		// WeChat's timeStamp is in seconds, hence the division of the millisecond clock.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.extData = sn;
		// Signed last, because sign reads the fields set above.
		req.sign = sign(req);
		Log.i(TAG, "paying " + sn + ", total " + total);
		// sendReq returns false when the request does not reach WeChat; only then does this class
		// report failure itself.
		if (!api.sendReq(req)) {
			Intent intent = new Intent(PayActivity.ACTION_PAY_FAILURE);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/** MD5 over the request's fields in name order and the API key, upper case. */
	private static String sign(PayReq req) {
		// Fields are joined in ASCII order of their names (appid, noncestr, package, partnerid,
		// prepayid, timestamp), with the key appended last.
		String text = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + Constants.API_KEY;
		try {
			// "%032X" pads the hex to 32 upper-case digits; BigInteger drops leading zeros, so a
			// digest starting with byte 0x0A would otherwise lose its leading "0".
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (Exception e) {
			// Every Java platform has to support MD5 and UTF-8; the checked exceptions are wrapped
			// only so that sign can throw nothing checked.
			throw new IllegalStateException(e);
		}
	}
}
