/*
 * Shows the account balance, order count, unreceived amount and total history, taken from one
 * Sender.getBalance call and shown with a progress dialog. The fetch runs in onResume, not
 * onCreate, so the figures reload each time the screen comes back, for example after a withdrawal
 * started from fetch(). The three money values go through CommonUtils.formatCurrency.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.utils.CommonUtils;

public class CurrentMoneyActivity extends BaseActivity {

	private TextView balance_tv;
	private TextView orders_tv;
	private TextView norecive_tv;
	private TextView history_tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_money_fragment);
		balance_tv    = (TextView)findViewById(R.id.balance_tv);
		orders_tv     = (TextView)findViewById(R.id.orders_tv);
		norecive_tv   = (TextView)findViewById(R.id.norecive_tv);
		history_tv    = (TextView)findViewById(R.id.history_tv);
		getActionBar().setTitle("当前余额");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on first show and on every return, so the numbers update after the user leaves
		// FetchMoneyActivity.
		getBalance();
	}

	private void getBalance() {
		Sender.getBalance(new BctClientCallback() {

			@Override
			public void onSuccess(Object obj) {
				Sender sender = (Sender) obj;
				balance_tv.setText(CommonUtils.formatCurrency(sender.getMoney()));
				orders_tv.setText(sender.getOrders());
				norecive_tv.setText(CommonUtils.formatCurrency(sender.getNorecive()));
				history_tv.setText(CommonUtils.formatCurrency(sender.getTotal()));
			}

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, CurrentMoneyActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String msg) {
				// A fixed network-error message is shown here instead of the server's msg.
				Toast.makeText(CurrentMoneyActivity.this, "获取失败,请检查网络是否正常",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * This is a click handler for the withdraw action; onResume refreshes the balance when the
	 * user comes back.
	 */
	public void fetch(View v) {
		startActivity(new Intent(this, FetchMoneyActivity.class));
	}
}
