/*
 * Signs a user in from the account and password fields, then fills the shared Session before
 * handing off to MainActivity. Customer.login drives the flow through BctClientCallback. onStart
 * and onFinish wrap the request in a progress dialog. onSuccess stores the customer, saves the
 * credentials that MainActivity.autoLogin later reads, uploads the push token and requests tips
 * and the address. onFailure shows the server message, and the register and forgotten-password
 * links only open their activities.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.TipsState;

import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Button login;
	private EditText account;
	private EditText pwd;
	private TextView register;
	private TextView forgerPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		initView();
	}

	private void initView() {
		login = (Button) findViewById(R.id.login_btn);
		account = (EditText) findViewById(R.id.account_et);
		pwd = (EditText) findViewById(R.id.pwd_et);
		register = (TextView) findViewById(R.id.quick_register_tv);
		forgerPwd = (TextView) findViewById(R.id.forget_pwd_tv);
		
		getActionBar().setTitle("帮派账户登录");
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		forgerPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Both fields are trimmed, so input of only spaces counts as empty and is rejected
			// with a toast instead of reaching the server.
			final String user = account.getText().toString().trim();
			final String passWord = pwd.getText().toString().trim();
			if (!user.isEmpty() && !passWord.isEmpty()) {
				Customer.login(user, passWord, new BctClientCallback() {

					@Override
					public void onStart() {
						WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, LoginActivity.this);
					}

					@Override
					public void onFinish() {
						WizardAlertDialog.getInstance().closeProgressDialog();
					}

					@Override
					public void onSuccess(Object obj) {
						Customer customer = (Customer)obj;
						Session.getInstance().setCustomer(customer);
						BctClient.getInstance().setUid(customer.getId());
						
						SharedPreferences sp = LoginActivity.this.getSharedPreferences("user", MODE_PRIVATE);
						// The "user" file and the "userName" and "password" keys must match what
						// MainActivity.autoLogin reads; commit writes synchronously, so the values
						// exist before this activity finishes.
						sp.edit().putString("password", passWord).putString("userName", user).commit();
						
						
						// A token set by MainActivity's push registration before login is uploaded
						// here, while MainActivity.registerPush covers a token that arrives after
						// login.
						if(Session.getInstance().getToken() != null){
							Customer.updateToken(Session.getInstance().getToken(), new BctClientCallback() {

								@Override
								public void onSuccess(Object obj) {
									System.out.println("put token onSuccess");
								}

								@Override
								public void onFailure(String msg) {
									System.out.println("put token onFailure");
								}
								
							});
						}
						
						// Both requests are asynchronous and finish after this activity is gone;
						// their results land in Session, and the tips broadcast lets
						// MainActivity's receiver refresh its badge.
						getTipsState();
						getAddress();
						
						Intent intent = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(intent);
						LoginActivity.this.finish();
						
						
					}

					@Override
					public void onFailure(String errMsg) {
						Toast.makeText(LoginActivity.this, errMsg,
								Toast.LENGTH_SHORT).show();
					}

				});

			} else {
				Toast.makeText(this, "帐号或密码不能为空", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.quick_register_tv:
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.forget_pwd_tv:
			System.out.println("忘记密码");
			Intent forgetPwdIntent = new Intent(this, ForgetPwdActivity.class);
			startActivity(forgetPwdIntent);
			break;
		case R.id.back_iv:
			this.finish();
			break;
		}
	}
	
	private void getTipsState(){
		TipsState.getOrderStatistics(new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				TipsState tipsState = (TipsState) obj;
				// Stores the statistics first, because the "com.ffdog.tips" receiver in
				// MainActivity calls showTips, which reads them from Session; failures are only
				// logged.
				Session.getInstance().setTipsState(tipsState);
				Intent intent = new Intent();
				intent.setAction("com.ffdog.tips");
				sendBroadcast(intent);
			}
			
			@Override
			public void onFailure(String msg) {
				Log.e("tipsState interface", msg);
			}
		});
	}
	
	private void getAddress(){
		CustomerAddress.getAddressSet(new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				List<CustomerAddress> addresses = (List<CustomerAddress>) obj;
				// The first address becomes the session's current address; an empty list leaves
				// any earlier one in place.
				if(addresses.size() > 0){
					Session.getInstance().setcAddress(addresses.get(0));
				}
			}
			
			@Override
			public void onFailure(String msg) {
				System.out.println(msg);
			}
		});
	}
}
