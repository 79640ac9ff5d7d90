/*
 * Runs a two-step password reset inside a ViewPager. Page one takes a phone number and requests a
 * verification code. Page two takes the new password twice. The code request starts a background
 * countdown thread that posts the remaining seconds to a main-thread Handler, which relabels and
 * later re-enables the request button. The "next" step stores the code, stops the countdown and
 * switches pages. The final submit sends the stored phone, code and password to
 * Customer.ForgetPwd.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.utils.RegexUtils;
import com.peldetia.ffdog.utils.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 改变密码
 * 忘记密码
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText phone_et;
	private EditText code_et;
	private Button get_code_btn;
	private Button next_btn;
	private EditText passwd_et;
	private EditText cfm_et;
	private ViewPager forget_vp;
	/**
	 * Filled only by the "next" step and sent with the reset request.
	 */
	private String code = "";
	/**
	 * The number that successfully received a code. The "next" step requires the field to still
	 * match it.
	 */
	private String telephone = "";
	private View item1;
	private View item2;
	/**
	 * Pads the countdown to two digits, so 5 is shown as "05".
	 */
	private DecimalFormat df = new DecimalFormat("00");

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd_activity);
		forget_vp = (ViewPager) findViewById(R.id.forget_vp);
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages are inflated by hand so initView can look up their widgets before the adapter
		// attaches them. That is why initView must run after these two lines.
		item1 = mInflater.inflate(R.layout.forget_pwd_item, null);
		item2 = mInflater.inflate(R.layout.forget_pwd_item2, null);
		initView();
		List<View> mList = new ArrayList<View>();
		mList.add(item1);
		mList.add(item2);
		forget_vp.setAdapter(new MyPagerAdapter(mList));

	}

	private void initView() {
		phone_et = (EditText) item1.findViewById(R.id.phone_et);/* 电话 **/
		code_et = (EditText) item1.findViewById(R.id.code_et);/* 验证码 */
		get_code_btn = (Button) item1.findViewById(R.id.get_code_btn);/* 验证按钮 */
		next_btn = (Button) item1.findViewById(R.id.next_btn);/* 下一步 */
		passwd_et = (EditText) item2.findViewById(R.id.passwd_et);/* 第一次密码 */
		cfm_et = (EditText) item2.findViewById(R.id.cfm_et);/* 再确定一遍密码 */
		Button submit_btn = (Button) item2.findViewById(R.id.submit_btn);/* 提交按钮*/
		
		phone_et.setOnFocusChangeListener(ViewUtils.mOnFocusChangeListener);
		passwd_et.setOnFocusChangeListener(ViewUtils.mOnFocusChangeListener);
		cfm_et.setOnFocusChangeListener(ViewUtils.mOnFocusChangeListener);

		// 标题
		getActionBar().setTitle("忘记密码");
		//监听
		get_code_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		submit_btn.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_code_btn:
			String phone = phone_et.getText().toString();
			if (!TextUtils.isEmpty(phone) && RegexUtils.regPhone(phone)) {
				Customer.sendCode(phone, new BctClientCallback() {

					@Override
					public void onSuccess(Object obj) {
						// The number is re-read from the field when the server replies, not taken
						// from the value that was validated before the request.
						telephone = phone_et.getText().toString();
						get_code_btn.setEnabled(false);
						// 倒计时 60 秒后才能重新获取验证码
						new Thread() {
							 public void run() {
								super.run();
								// The loop posts 60, 59, …, 0, which is 61 messages about one
								// second apart. It stops early if another thread sets count below
								// zero.
								count = 60;
								while (count >= 0) {
									// msg.what carries the seconds left. The post-decrement sends
									// the current value before lowering it.
									handler.sendEmptyMessage(count--);
									SystemClock.sleep(1000);
								}
							}
						}.start();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(ForgetPwdActivity.this, message,
								Toast.LENGTH_LONG).show();
						System.out.println(message);
					}

					@Override
					public void onStart() {
						WizardAlertDialog.getInstance().showProgressDialog(
								R.string.app_name, ForgetPwdActivity.this);
					}

					@Override
					public void onFinish() {
						WizardAlertDialog.getInstance().closeProgressDialog();
					}

				});
			} else {
				Toast.makeText(this, "请正确填写电话号码", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next_btn:
			String phone_str = phone_et.getText().toString();
			String code_str = code_et.getText().toString();
			if (!TextUtils.isEmpty(phone_str) && RegexUtils.regPhone(phone_str)) {
				// The backend checks the code when the new password is submitted.
				if (!TextUtils.isEmpty(code_str) && telephone.equals(phone_str)) {
					code = code_str;
					// Setting -1 ends the countdown loop before it posts 0. The request button is
					// therefore not re-enabled by the handler after moving to page two.
					count = -1;
					// false jumps to the password page without a scroll animation.
					forget_vp.setCurrentItem(1, false);
				} else {
					Toast.makeText(this, "请检查手机或验证码", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "请填写正确的手机号码", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.submit_btn:
			String passwd_str = passwd_et.getText().toString();
			String cfm_str = cfm_et.getText().toString();
			// Only equality is checked here, so two empty fields also pass.
			if (passwd_str.equals(cfm_str)) {
				Customer.ForgetPwd(telephone, code, passwd_str, new BctClientCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                    	Toast.makeText(ForgetPwdActivity.this, "重置成功", Toast.LENGTH_SHORT)
                        .show();
                    	finish();
                    }

                    @Override
                    public void onFailure(String message) {
                    	Toast.makeText(ForgetPwdActivity.this, message, Toast.LENGTH_SHORT)
                        .show();
                    }
                });
			} else {
				Toast.makeText(this, "输入密码不同", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	private class MyPagerAdapter extends PagerAdapter {
		private List<View> items = new ArrayList<View>();

		public MyPagerAdapter(List<View> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison is enough to
			// match a page to its key object.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(items.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(items.get(position), 0);
			return items.get(position);
		}

	}

	/**
	 * volatile because the countdown thread decrements it while the UI thread may set it to -1.
	 */
	private volatile int count;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread. So handleMessage may touch the button even though messages come from the
	 * worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			get_code_btn.setText("重置: " + df.format(msg.what) + " 秒");
			if (msg.what == 0) {
				get_code_btn.setEnabled(true);
				get_code_btn.setText("获取验证码");
			}
		};
	};
	protected void onDestroy() {
		// Ends the countdown loop so the thread stops posting to a destroyed activity's button.
		count = -1;
		super.onDestroy();
	}

}
