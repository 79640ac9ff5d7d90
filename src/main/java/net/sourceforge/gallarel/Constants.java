/*
 * Holds shared integer codes for order, payment, shipping, item and favourite states, plus app,
 * merchant and API key settings. Every status group uses 0 for its invalid state and numbers the
 * remaining states in steps of one.
 */
package net.sourceforge.gallarel;

public class Constants {

	//app_id 和商家id
	public static final String APP_ID="YOUR_APP_ID";
	public static final String MCH_ID="YOUR_MCH_ID";
	//API秘钥
	public static final String API_KEY="YOUR_API_KEY";
	
	
	// 订单状态
	public static final int ORDER_STATUS_INVALID = 0;
	public static final int ORDER_STATUS_UNCONFIRMED = 1;
	/**
	 * Order codes run from 0 to 5.
	 */
	public static final int ORDER_STATUS_CONFIRMED = 2;
	public static final int ORDER_STATUS_FINISH = 3;
	public static final int ORDER_STATUS_RETURNED = 4;
	public static final int ORDER_STATUS_CANCELED = 5;
	
	// 支付状态
	public static final int PAYMENT_STATUS_INVALID = 0;
	/**
	 * Payment codes run from 0 to 7; codes 3 to 7 cover a refund from request through accept or
	 * reject to success or failure.
	 */
	public static final int PAYMENT_STATUS_UNPAYED = 1;
	public static final int PAYMENT_STATUS_PAYED = 2;
	public static final int PAYMENT_STATUS_REFUND_REQUEST = 3;
	public static final int PAYMENT_STATUS_REFUND_ACCEPT = 4;
	public static final int PAYMENT_STATUS_REFUND_REJECT = 5;
	public static final int PAYMENT_STATUS_REFUND_SUCCESS = 6;
	public static final int PAYMENT_STATUS_REFUND_FAIL = 7;
			
	// 配送状态
	public static final int SHIPPING_STATUS_INVALID = 0;
	/**
	 * Shipping codes run from 0 to 4, from unshipped to received.
	 */
	public static final int SHIPPING_STATUS_UNSHIPPED = 1;
	public static final int SHIPPING_STATUS_PREPARING = 2;
	public static final int SHIPPING_STATUS_SHIPPED = 3;
	public static final int SHIPPING_STATUS_RECEIVED = 4;
		
	//商品状态
	public static final int STATUS_INVALID = 0;
	/**
	 * Item codes run from 0 to 3.
	 */
	public static final int STATUS_GRAP = 1;
	public static final int STATUS_CONFIRM = 2;
	public static final int STATUS_CANCELED = 3;
	
	//收藏状态
	public static final int ATTENTION=0;
	
}
