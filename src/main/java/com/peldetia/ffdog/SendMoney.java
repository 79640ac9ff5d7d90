/*
 * Lets the user set a delivery fee or mark delivery as free. It loads the customer's settings into
 * the fee field and picks one of two layouts by the sender_free flag. confirm saves the fee, and
 * free and rset write sender_free as 1 or 0 through Customer.updateInfoKV. When the activity is
 * opened with isRegister, each successful update broadcasts the action "com.ffdog.showgrab".
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;

public class SendMoney extends BaseActivity {

	private LinearLayout ll_set;
	private RelativeLayout rl;
	private EditText send_free_tv;
	/**
	 * Taken from the "isRegister" intent extra, false when absent.
	 */
	private boolean isRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRegister = getIntent().getBooleanExtra("isRegister", false);
		setContentView(R.layout.send_money_fragment);
		this.getActionBar().setTitle("送货费用");
		send_free_tv = (EditText) this.findViewById(R.id.send_free_tv);

		 // The callback's change() reads ll_set and rl, which are assigned only after this call
		 // returns.
		 Customer.getCustomerInfo(new BctClientCallback(){

				@Override
				public void onSuccess(Object obj) {
					
					Customer c = (Customer) obj;
					send_free_tv.setText(c.getSender_price());
					
					// A sender_free of 1 shows the free layout (rl); any other value shows the fee
					// layout (ll_set).
					if(c.sender_free == 1){
						change(0);
					}else{
						change(1);
					}
				}
				
				@Override
				public void onStart(){
					super.onStart();
					WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SendMoney.this);
				}
				
				@Override
				public void onFinish(){
					super.onFinish();
					WizardAlertDialog.getInstance().closeProgressDialog();
				}
			});
		 
		ll_set = (LinearLayout) this.findViewById(R.id.ll_set);
		rl = (RelativeLayout) this.findViewById(R.id.rl);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void confirm(View v){
		
		// The trimmed text is sent, and the screen closes only on success, so a failed save leaves
		// the user free to retry.
		Customer.updateInfoKV("sender_price", send_free_tv.getText().toString().trim(), new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(SendMoney.this, "更新成功", Toast.LENGTH_SHORT).show();
				if(isRegister){
					Intent in = new Intent();
					in.setAction("com.ffdog.showgrab");
					sendBroadcast(in);
				}
				finish();
			}
			
			@Override
			public void onFailure(String msg) {
				Toast.makeText(SendMoney.this, "更新失败", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	public void free(View v){
		// Unlike rset, the layout switches only after the server accepts the change.
		Customer.updateInfoKV("sender_free", "1", new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				if(isRegister){
					Intent in = new Intent();
					in.setAction("com.ffdog.showgrab");
					sendBroadcast(in);
				}
				change(0);
			}
			
			@Override
			public void onFailure(String msg) {
				Toast.makeText(SendMoney.this, "更新失败", Toast.LENGTH_SHORT).show();
			}
		});
		
		
	}
	
	/**
	 * The layout switches at once, before the reply, and back if the update fails.
	 */
	public void rset(View v){
		
		Customer.updateInfoKV("sender_free", "0", new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				if(isRegister){
					Intent in = new Intent();
					in.setAction("com.ffdog.showgrab");
					sendBroadcast(in);
				}
				
			}
			
			@Override
			public void onFailure(String msg) {
				Toast.makeText(SendMoney.this, "更新失败", Toast.LENGTH_SHORT).show();
				change(0);
			}
		});
		
		change(1);
	}
	
	/**
	 * 0 shows rl and hides ll_set; any other number does the reverse.
	 */
	public void change(int number){
		if(number == 0){
			ll_set.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
		}else{
			ll_set.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
		}
	}
}
