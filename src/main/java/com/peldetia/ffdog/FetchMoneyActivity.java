/*
 * The withdrawal screen works in two modes, chosen by whether a bank card is already bound.
 * onCreate calls getbankCard. Its result sets bindBank, hides the card and address rows and masks
 * the card number, and it always reveals the form container. onResume calls getBalance, which
 * stores the available balance in cusMoney. confirm picks confirmWithBoundCard, which sends only
 * the amount, or confirmWithNewCard, which checks every card and address field and saves them to
 * the "userInfo" preferences on success. Both paths refuse an amount that does not parse or that
 * exceeds cusMoney. So until the balance arrives, cusMoney is 0.0 and any positive amount is
 * refused.
 */
package com.peldetia.ffdog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.BankCard;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.Sender;

public class FetchMoneyActivity extends BaseActivity {

	private EditText momey_et;
	private EditText bank_name_et;
	private EditText bank_sn_et;
	private EditText telephone_et;
	private EditText name_et;
	private EditText province;
	private EditText city;
	private EditText address;
	private LinearLayout provinceLL;
	private LinearLayout cityLL;
	private LinearLayout addressLL;
	private LinearLayout phoneLL;
	private LinearLayout bank_nameLL;
	private LinearLayout nameLL;
	private TextView remind_tv;// 已绑定的提示文字
	/**
	 * These are the "userInfo" preferences. In this screen they are only written, after a
	 * successful new-card withdrawal.
	 */
	private SharedPreferences sp;
	/**
	 * Holds the available balance set by getBalance; it starts at 0.0. Both confirm paths compare
	 * against it.
	 */
	private float cusMoney;
	/**
	 * Stays false until getbankCard returns a card number of at least four characters. It decides
	 * which confirm path runs.
	 */
	private boolean bindBank;
	/**
	 * The form container. Every outcome of getbankCard makes it visible.
	 */
	private LinearLayout ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		setContentView(R.layout.fetch_money_actvity);
		ll = (LinearLayout)findViewById(R.id.ll);
		initView();
		getbankCard();
	}

	private void initView() {
		momey_et = (EditText) findViewById(R.id.momey_et);
		bank_name_et = (EditText) findViewById(R.id.bank_name_et);
		bank_sn_et = (EditText) findViewById(R.id.bank_sn_et);
		telephone_et = (EditText) findViewById(R.id.telephone_et);
		name_et = (EditText) findViewById(R.id.name_et);
		remind_tv = (TextView) findViewById(R.id.remind_tv);
		province = (EditText) findViewById(R.id.province);
		city = (EditText) findViewById(R.id.city);
		address = (EditText) findViewById(R.id.address);
		provinceLL = (LinearLayout) findViewById(R.id.province_ll);
		cityLL = (LinearLayout) findViewById(R.id.city_ll);
		addressLL = (LinearLayout) findViewById(R.id.address_ll);
		phoneLL = (LinearLayout) findViewById(R.id.phone_ll);
		bank_nameLL = (LinearLayout)findViewById(R.id.bank_name_ll);
		nameLL = (LinearLayout)findViewById(R.id.name_ll);
		if (bindBank) {
			
		}
		getActionBar().setTitle("提现");
	}

	// 确认按钮
	public void confirm(View v) {
		// Before getbankCard returns, bindBank is still false, so an early tap takes the new-card
		// path.
		if(bindBank){
			confirmWithBoundCard();
		}else{
			confirmWithNewCard();
		}
	}

	// 已绑定银行卡的情况
	
	public void confirmWithBoundCard() {
		String money = momey_et.getText().toString().trim();
		// The emptiness check comes first; amount() then rejects text that does not parse.
		if(TextUtils.isEmpty(money) || amount(money) == null){
			Toast.makeText(this, "请填写金额", Toast.LENGTH_LONG).show();
		}else if(Float.valueOf(money)>cusMoney){
			StringBuffer sb =new StringBuffer();
			sb.append("当前余额不足");
			sb.append(money);
			sb.append("当前余额为");
			sb.append(cusMoney);
			Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();			
		}else{	
			// Only the amount is sent; the card details are not sent on this path.
			Customer.fetchMoney(money, new BctClientCallback(){
	
				@Override
				public void onSuccess(Object obj) {
					Toast.makeText(FetchMoneyActivity.this, "提交成功", Toast.LENGTH_LONG).show();
					finish();
				}
				@Override
				public void onFailure(String msg) {
					Toast.makeText(FetchMoneyActivity.this, msg, Toast.LENGTH_LONG).show();
					System.out.println(msg);
				}
				
			});
		}
	}

	/** The typed amount, or null when it is no number (a lone ".", say). */
	private Float amount(String money) {
		try {
			return Float.valueOf(money);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// 没有绑定银行卡的情况
	private String bank_name;
	private String bank_sn;
	private String phone;
	private String truename;
	private String provincestr;
	private String citystr;
	private String addresstr;
	/**
	 * The inputs are copied into fields so that the success callback can save exactly the values
	 * that were submitted.
	 */
	public void confirmWithNewCard() {
		String money = momey_et.getText().toString().trim();
		bank_name = bank_name_et.getText().toString().trim();
		bank_sn = bank_sn_et.getText().toString().trim();
		phone = telephone_et.getText().toString().trim();
		truename = name_et.getText().toString().trim();
		provincestr = province.getText().toString().trim();
		citystr = city.getText().toString().trim();
		addresstr = address.getText().toString().trim();
		// 判断数据不能为空
		if (TextUtils.isEmpty(money) || TextUtils.isEmpty(bank_name)
				|| TextUtils.isEmpty(bank_sn) || TextUtils.isEmpty(phone)
				|| TextUtils.isEmpty(truename) || TextUtils.isEmpty(provincestr)
				|| TextUtils.isEmpty(citystr) || TextUtils.isEmpty(addresstr) ) {
			Toast.makeText(this, "请完成填写信息", Toast.LENGTH_LONG).show();
		}else if(bank_sn.length()<10){
			Toast.makeText(getApplicationContext(), "请填写正确的银行卡号", Toast.LENGTH_SHORT).show();
		}else if(amount(money) == null){
			Toast.makeText(this, "请填写金额", Toast.LENGTH_LONG).show();
		}else if(Float.valueOf(money)>cusMoney){
			StringBuffer sb =new StringBuffer();
			sb.append("当前余额不足");
			sb.append(money);
			sb.append("当前余额为");
			sb.append(cusMoney);
			Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();			
		}else{
			// The argument order is name, phone, card number, bank name, address, amount,
			// province, city.
			Customer.fetchMoney(truename, phone, bank_sn, bank_name, addresstr, money, provincestr, citystr, new BctClientCallback(){

				@Override
				public void onSuccess(Object obj) {
					Toast.makeText(FetchMoneyActivity.this, "提交成功", Toast.LENGTH_LONG).show();
					// This stores the bound state and the card details locally. This screen still
					// decides bindBank from the server through getbankCard, not from these keys.
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("bindBank", true);
					edit.putString("bank_name", bank_name);
					edit.putString("bank_sn", bank_sn);
					edit.putString("truename", truename);
					edit.putString("phone", phone);
					edit.putString("address", addresstr);
					edit.putString("province", provincestr);
					edit.putString("city", citystr);
					// commit() writes synchronously, so the values are saved before finish() runs.
					edit.commit();
					finish();
				}
				@Override
				public void onFailure(String msg) {
					Toast.makeText(FetchMoneyActivity.this, msg, Toast.LENGTH_LONG).show();
					System.out.println(msg);
				}
				
			});
		}
	}
	
	// 获取已绑定的银行卡信息
	
	public void getbankCard(){
		Customer.getbankCard(new BctClientCallback(){

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, FetchMoneyActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();				
			}

			@Override
			public void onSuccess(Object obj) {
				BankCard bankcard = (BankCard)obj;
				// A card number shorter than four characters counts as no card. The masking below
				// needs at least four characters for substring(0,4).
				if(bankcard.bankSN.length()<4){
					ll.setVisibility(View.VISIBLE);
				}else{
					bindBank = true;
					provinceLL.setVisibility(View.GONE);
					cityLL.setVisibility(View.GONE);
					addressLL.setVisibility(View.GONE);
					phoneLL.setVisibility(View.GONE);
					remind_tv.setVisibility(View.VISIBLE);
					nameLL.setVisibility(View.GONE);//不显示收件人姓名框
					bank_nameLL.setVisibility(View.GONE);//不显示银行信息框
					// The inputs are also disabled, so hidden or masked fields cannot be edited.
					bank_name_et.setEnabled(false);
					bank_sn_et.setEnabled(false);
					name_et.setEnabled(false);
					telephone_et.setEnabled(false);
					String prefix = bankcard.bankSN.substring(0,4);
					String suffix =bankcard.bankSN.substring(bankcard.bankSN.length()-4);
					// Keeps the first and last four characters around twelve fixed asterisks
					// whatever the length. For example, a 16-character number becomes 4 + 12 + 4
					// characters.
					bank_sn_et.setText(prefix+"************"+suffix);
					ll.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onFailure(String msg) {
				// On failure the form opens in new-card mode, because bindBank keeps its false
				// value.
				ll.setVisibility(View.VISIBLE);
				
			}
			
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getBalance();
	}

	private void getBalance() {
		// Runs quietly: there is no dialog on start and no message on failure. A failed fetch
		// leaves cusMoney at its previous value.
		Sender.getBalance(new BctClientCallback() {

			@Override
			public void onSuccess(Object obj) {
				Sender sender = (Sender) obj;
				cusMoney = sender.getMoney();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}
