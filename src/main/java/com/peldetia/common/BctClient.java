/*
 * Process-wide HTTP client on top of loopj's AsyncHttpClient that every request helper goes
 * through. Each static GET, POST, PUT, PATCH or DELETE logs the call, builds the full URL with
 * createUrl and sends the request on the single shared instance. createUrl also re-signs that
 * instance. It sets fresh Basic auth credentials, built from uid, appId, a millisecond timestamp
 * and the device ID, plus a location header, so this state lives on the shared client and not on
 * each request. init must run first to load baseUrl, appId and appSecret, and the setters affect
 * only later signatures.
 */
package com.peldetia.common;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URI;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BctClient  extends AsyncHttpClient{

	public static String TAG = "BCT";

	/**
	 * Created lazily by getInstance and shared by all the static request helpers.
	 */
	private static BctClient instance = null;
	
	private String appSecret = "";
    private String appId = "";
    private int uid = 0;
    private String baseUrl = "";
    private double latitude = 0;
    private double longitude = 0;
    
	/**
	 * The class-level lock makes the lazy creation happen once, even when several threads call
	 * this.
	 */
	public static synchronized BctClient getInstance() {
        if (null == instance) {
            instance = new BctClient();
        }
        synchronized (instance) {
            return instance;
        }
    }
	

	public static void POST(final String urlString, RequestParams params, final AsyncHttpResponseHandler handler) {
		Log.i(TAG, "POST:" + urlString);
		if(params!=null) Log.i(TAG, params.toString());
		// Arguments are evaluated before post is entered, so createUrl has already re-signed the
		// client when the request is built.
		getInstance().post(getInstance().createUrl(urlString), params, handler);
	}

	public static void GET(final String urlString, RequestParams params, final AsyncHttpResponseHandler handler) {
		Log.i(TAG, "GET:" + urlString);
		if(params!=null) Log.i(TAG, params.toString());
		getInstance().get(getInstance().createUrl(urlString), params, handler);
	}

	public static void PUT(final String urlString, RequestParams params, final AsyncHttpResponseHandler handler) {
		Log.i(TAG, "PUT:" + urlString);
		if(params!=null) Log.i(TAG, params.toString());
		getInstance().put(getInstance().createUrl(urlString), params, handler);
	}
	
	public static void PATCH(final String urlString, RequestParams params, final AsyncHttpResponseHandler handler) {
		Log.i(TAG, "PATCH:" + urlString);
		if(params!=null) Log.i(TAG, params.toString());
		// This loopj has no patch(): the request is put's, sent with the PATCH method.
		HttpEntityEnclosingRequestBase patch = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return "PATCH";
			}
		};
		// As in the other helpers, createUrl signs the shared client before the request object
		// exists.
		patch.setURI(URI.create(getInstance().createUrl(urlString)));
		try {
			// A null params sends the PATCH with no body.
			patch.setEntity(params == null ? null : params.getEntity(handler));
		} catch (IOException e) {
			// Building the body can throw IOException; the handler is then told of the failure
			// with status 0 and nothing is sent.
			handler.sendFailureMessage(0, null, null, e);
			return;
		}
		// Content type and Android context go in as null; the override below still gives this
		// request its own HTTP context.
		getInstance().sendRequest((DefaultHttpClient) getInstance().getHttpClient(), getInstance().getHttpContext(), patch, null, handler, null);
	}
	
	public static void DELETE(final String urlString, final AsyncHttpResponseHandler handler) {
		Log.i(TAG, "DELETE:" + urlString);
		getInstance().delete(getInstance().createUrl(urlString), handler);
	}
	
	/**
	 * Each request gets its own context over the shared one: loopj hands one context to every
	 * request, so overlapping requests would swap their auth state and connection (and go out
	 * unsigned or on a closed connection).
	 */
	@Override
	protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
			HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
		return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
				responseHandler, context);
	}

	/**
	 * Reads the keys base_url, client_id and client_secret through Utils.getMetaValue; until this
	 * runs all three stay empty, and URLs are the bare path.
	 */
	public void init(Context context){
		baseUrl = Utils.getMetaValue(context, "base_url");
		appId = Utils.getMetaValue(context, "client_id");
		appSecret = Utils.getMetaValue(context, "client_secret");
	}
	
	public String createUrl(String urlString) {
		// Plain concatenation with no separator added: base "B/" and path "orders" give
		// "B/orders".
		String url = baseUrl+urlString;
		Log.v(TAG, "REQUEST FULL URL:" + url);
		// Every URL built re-signs the shared client, so the timestamp and credentials change on
		// each request.
		signature();
		return url;
	}
	
	private void signature(){
		String timestamp = System.currentTimeMillis()+"";
		// The HMAC key is Utils.Md5 of the secret followed by the same timestamp string that goes
		// into the username.
		String AppSecretkey = Utils.Md5(appSecret + timestamp);
		// For uid 42, appId "A", timestamp T and device ID D the username is "42-A-T-D"; uid stays
		// 0 until setUid is called.
		String username = uid + "-" + appId + "-" + timestamp + "-" + Utils.getDeviceID();
		String password = createPassword(username, AppSecretkey);
		
		// With a null scope and preemptive set to true, the credentials go out with the request
		// instead of after a server challenge.
		setBasicAuth(username, password, null, true);
		// The coordinates are joined by a hyphen, so 31.2 and 121.5 give "31.2-121.5". A negative
		// longitude yields a double hyphen, and both values are 0.0 until set.
		addHeader("BCTLOCATION", latitude+"-"+longitude);
		
	}
	
	/**
	 * HMAC-SHA256 of data keyed with key, both encoded in the platform default charset, returned
	 * as lowercase hex.
	 */
	private String createPassword(String data, String key) {  
	    String result = null;
	    try  {
	    	Mac mac = Mac.getInstance("HmacSHA256");
	    	SecretKeySpec secret = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
		    mac.init(secret);
		    byte[] digest = mac.doFinal(data.getBytes());
		    StringBuilder sb = new StringBuilder(digest.length * 2);
		    for(byte b : digest){
		    	// Pads each byte to two digits: 0x0A gives "0a" and -1 (0xFF) gives "ff", so the
		    	// 32-byte digest always yields 64 characters.
		    	if((b&0xFF) < 0x10){
		    		sb.append("0");
		    	}
		    	sb.append(Integer.toHexString(b & 0xFF));
		    }
		    result = sb.toString();
	 
	    }catch (Exception e){
	        System.out.println(e.getMessage());
	    }
	    return result;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}


	public String getAppId() {
		return appId;
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}


	public int getUid() {
		return uid;
	}


	public void setUid(int uid) {
		this.uid = uid;
	}


	public String getBaseUrl() {
		return baseUrl;
	}


	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

}
