/*
 * Form that adds a delivery address and returns it to the screen that opened it. The "from" extra
 * picks the flow, "cart" or "personal", and the buyer and phone fields start with the session
 * customer's name and phone. Saving checks that all three fields are filled, sets result code 1
 * with them in the shared intent field, then sends CustomerAddress.addAddress. Success stores the
 * new address in Session, adds its id to that same intent and closes the screen. Failure cancels
 * the result and stays open for another try.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;

public class AddAdressActivity extends BaseActivity {
	private final String  PERSONAL="personal";
	private final String  CART="cart";
	private EditText phone_et,buyer_et,address_et;
	private String from;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Compared with equals below, so this extra must be present; any value other than the two
		// constants makes save do nothing.
		from=getIntent().getStringExtra("from");
		setContentView(R.layout.add_address_activity);
		if(!from.equals("cart")){
			phone_et=(EditText)findViewById(R.id.phone_et);
			buyer_et=(EditText)findViewById(R.id.buyer_et);
		}
		address_et=(EditText)findViewById(R.id.address_et);
		phone_et=(EditText)findViewById(R.id.phone_et);
		buyer_et=(EditText)findViewById(R.id.buyer_et);
		Customer customer=Session.getInstance().getCustomer();
		buyer_et.setText(customer.getName());
		phone_et.setText(customer.getTelephone());
		getActionBar().setTitle("添加地址");
	}
	public void save(View view){
		if(from.equals(CART)){
			savaCartAddress();
		}else if(from.equals(PERSONAL)){
			savaPersnalAddress();
		}
		
	}
	private void savaCartAddress() {
		intent=new Intent();
		String address = address_et.getText().toString();
		String buyer = buyer_et.getText().toString();
		String phone = phone_et.getText().toString();
		// TextUtils.isEmpty catches only null and zero length, so a field holding only spaces
		// passes the check.
		if(!(TextUtils.isEmpty(address)||TextUtils.isEmpty(buyer)||TextUtils.isEmpty(phone))){
			intent.putExtra("phone", phone);
			intent.putExtra("buyer", buyer);
			intent.putExtra("address", address);
			// Result code 1 equals Activity.RESULT_FIRST_USER; it is set before the request, so
			// the callbacks only add to it or cancel it.
			setResult(1, intent);
			addAddress(address,buyer,phone);
		}else {
			Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	private void savaPersnalAddress() {
		intent=new Intent();
		String address = address_et.getText().toString();
		String buyer = buyer_et.getText().toString();
		String phone = phone_et.getText().toString();
		if(TextUtils.isEmpty(address)||TextUtils.isEmpty(buyer)||TextUtils.isEmpty(phone)){
			Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
		}else {
			if(!(phone.equals("")||address.equals("")||buyer.equals(""))){
				intent.putExtra("phone", phone);
				intent.putExtra("address", address);
				intent.putExtra("buyer", buyer);
				setResult(1, intent);
				addAddress(address,buyer,phone);
			}else {
				Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	private void addAddress(final String address,final  String buyer,final  String phone) {
		CustomerAddress.addAddress(address, buyer, phone, new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(AddAdressActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				// The callback's object must be a CustomerAddress; it becomes the session's
				// current address for other screens.
				Session.getInstance().setcAddress((CustomerAddress)obj);
				// The result set before the request carries the new address's id to the caller.
				intent.putExtra("id", ((CustomerAddress)obj).getId());
				// Only success closes the screen; after a failure a new save builds a fresh intent
				// and sets the result again.
				AddAdressActivity.this.finish();
			}
			@Override
			public void onFailure(String s) {
				Toast.makeText(AddAdressActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				// Nothing was added: the result set before the request is taken back.
				setResult(RESULT_CANCELED);
			}
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, AddAdressActivity.this);
			}
			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
		});
	}
	/**
	 * A save whose request failed leaves no result, so the caller learns of no address.
	 */
	public void cancel(View view){
		finish();	
	}
}
