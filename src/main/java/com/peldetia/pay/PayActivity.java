/*
 * Shows an order's payment summary, lets the user pay through Alipay or WeChat Pay, and reacts to
 * a broadcast that reports the outcome. onCreate reads the order figures from the launching
 * intent, fills the summary views and registers the receiver. pay() starts the chosen provider
 * with the same total and order number. The receiver updates the screen when a success or failure
 * action arrives. It is unregistered in onDestroy, and the WeChat progress dialog is closed either
 * by the receiver or in onStop.
 */
package com.peldetia.pay;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.pay.ali.Alipay;
import com.peldetia.pay.wx.Wxpay;

public class PayActivity extends FragmentActivity {
	/**
	 * The receiver only reacts to these two exact action strings, so whatever reports the payment
	 * result must broadcast one of them.
	 */
	public static final String ACTION_PAY_SUCCESS="com.peldetia.pay.success";
	public static final String ACTION_PAY_FAILURE="com.peldetia.pay.failure";
	private String group_sn;
	private float total;
	private float shipTotal;
	private float productTotal;
	private float redpackt;
	private LinearLayout red_ll;
	private TextView red_tv;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals(ACTION_PAY_SUCCESS)) {
				// Hiding both provider buttons after success stops the same order from being paid
				// a second time from this screen.
				findViewById(R.id.alipay).setVisibility(View.GONE);
				findViewById(R.id.wxpay).setVisibility(View.GONE);
				((TextView) findViewById(R.id.pay_title_tv)).setText("支付成功");
				// Result code 11 reaches the calling activity once this one finishes, telling it
				// that payment succeeded.
				PayActivity.this.setResult(11);
				Button finishBt = (Button) findViewById(R.id.finishBt); 
				finishBt.setVisibility(View.VISIBLE);
				finishBt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else if(action.equals(ACTION_PAY_FAILURE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
				builder.setCancelable(true);
				builder.setTitle(R.string.app_tip);
				builder.setMessage("支付失败");
				builder.show();
			}
			// Runs for both outcomes so the WeChat progress dialog never outlives the result; any
			// exception from closing it is printed and ignored.
			try {
				WizardAlertDialog.getInstance().closeProgressDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);
		red_ll=(LinearLayout)findViewById(R.id.red_ll);
		red_tv=(TextView) findViewById(R.id.red_tv);
		Bundle bundle = getIntent().getExtras();
		// Bundle.getFloat returns 0 for a missing key, so an absent coupon_money leaves the coupon
		// row in its layout state rather than showing zero.
		group_sn = bundle.getString("group_sn");
		total = bundle.getFloat("amount");
		shipTotal = bundle.getFloat("ship_total");
		productTotal = bundle.getFloat("product_total");
		redpackt=bundle.getFloat("coupon_money");
		if(redpackt>0){
			red_ll.setVisibility(View.VISIBLE);
			red_tv.setText(CommonUtils.formatCurrency(redpackt));
		}
		TextView order_code = (TextView) findViewById(R.id.order_code);
		TextView product_total = (TextView) findViewById(R.id.product_total);
		TextView send_free = (TextView) findViewById(R.id.send_free);
		TextView order_total = (TextView) findViewById(R.id.order_total);
		order_code.setText(group_sn);
		product_total.setText(CommonUtils.formatCurrency(productTotal));
		send_free.setText(CommonUtils.formatCurrency(shipTotal));
		order_total.setText(CommonUtils.formatCurrency(total));
		// Registered here and unregistered in onDestroy; the two calls must stay paired, or the
		// receiver leaks or unregistering throws.
		registerReceiver(mBroadcastReceiver, createIntentFilter());
		//发出刷新订单状态的广播
		Intent intent=new Intent();
		intent.setAction("com.peldetia.ffdog.orderhint");
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * The clicked view's id picks the provider; both receive the same total and order number read
	 * in onCreate.
	 */
	public void pay(View v) {
		switch(v.getId()) {
		case R.id.alipay:
			new Alipay(this).aliPay(total, group_sn);
			break;
		case R.id.wxpay:
			Wxpay wxpay = Wxpay.getInstance();
			wxpay.setSn(group_sn);
			wxpay.setTotal(total);
			wxpay.wxPay();
			// Only WeChat Pay gets a progress dialog; the result receiver or onStop closes it.
			WizardAlertDialog.getInstance().showProgressDialog(R.string.wxpay, this);
			break;
		}
		// Runs after the switch for any view id, even one matching neither case, so the order
		// number is saved on every call.
		Session.getInstance().setPaySn(group_sn);   //保存订单号流水
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the dialog whenever the activity stops being visible; failures are printed and
		// ignored, as in the receiver.
		try {
			WizardAlertDialog.getInstance().closeProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private IntentFilter createIntentFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_PAY_SUCCESS);
		intentFilter.addAction(ACTION_PAY_FAILURE);
		return intentFilter;
	}
}
