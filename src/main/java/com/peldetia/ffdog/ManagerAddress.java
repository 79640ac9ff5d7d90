/*
 * Lists the customer's saved addresses and lets the user add or delete them. onCreate loads the
 * set through CustomerAddress.getAddressSet into MyAdapter, with the shared progress dialog shown
 * while the request runs. The add action opens AddAdressActivity for a result, and
 * onActivityResult inserts the returned address at the top. A long press asks for confirmation and
 * calls CustomerAddress.deleteAddress with the row's id. On success it removes the row and resets
 * the address held in Session to the new first row, or to null.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.CustomerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址管理(删、加地址)
 */
public class ManagerAddress extends BaseActivity {
	private ListView address_lv;
	private MyAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_address_activity);
		address_lv = (ListView) findViewById(R.id.address_lv);
		getActionBar().setTitle("地址管理");
		// The adapter is attached before the request starts, so the callback only fills a list
		// that is already on screen.
		mAdapter = new MyAdapter();
		address_lv.setAdapter(mAdapter);
		address_lv.setOnItemLongClickListener(listener);
		CustomerAddress.getAddressSet(new BctClientCallback() {
			@Override
			public void onSuccess(Object obj) {
				// The result is cast unchecked to a list of CustomerAddress, and rows are appended
				// in the order received.
				List<CustomerAddress> items = (List<CustomerAddress>) obj;
				for (int i = 0; i < items.size(); i++) {
					mAdapter.addItem(items.get(i));
				}
				// addItem does not notify, so the view is refreshed once here after all rows are
				// in.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String error) {
				// On failure the list stays empty and only this toast reports it.
				Toast.makeText(ManagerAddress.this, "获取地址列表失败", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onStart() {
				// onStart and onFinish bracket the request with the shared progress dialog.
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, ManagerAddress.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_address, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			ManagerAddress.this.finish();
			break;
		case R.id.action_add:
			Intent intent = new Intent(this, AddAdressActivity.class);
			// The extra from=personal goes to AddAdressActivity, and request code 1 is the value
			// onActivityResult matches.
			intent.putExtra("from", "personal");
			startActivityForResult(intent, 1);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 (RESULT_FIRST_USER, not RESULT_OK, which is -1) is handled, so a
		// cancelled add (RESULT_CANCELED, 0) leaves the list unchanged.
		if (requestCode == 1 && resultCode == 1) {
			String tel = data.getStringExtra("phone");
			String address = data.getStringExtra("address");
			String buyer = data.getStringExtra("buyer");
			CustomerAddress cAddress = new CustomerAddress();
			cAddress.setName(buyer);
			cAddress.setTelephone(tel);
			cAddress.setAddress(address);
			// A missing id extra becomes 0.
			cAddress.setId(data.getIntExtra("id", 0));
			// The new row goes to index 0 so it shows at the top. It is built from the returned
			// extras, the backend's id included, so it can be deleted like the others.
			mAdapter.addItem(0,cAddress);
			mAdapter.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The row object and its id are captured now, before the dialog opens, so the delete
			// callback acts on this address even if positions shift meanwhile.
			final CustomerAddress item = mAdapter.getItem(position);
			final int addressId = item.getId();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ManagerAddress.this);
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CustomerAddress.deleteAddress(addressId,
							new BctClientCallback() {
								@Override
								public void onSuccess(Object obj) {
									Toast.makeText(ManagerAddress.this, "删除成功",
											Toast.LENGTH_SHORT).show();
									// delete removes the first entry equal to the captured item
									// and refreshes the list.
									mAdapter.delete(item);
									// Session's cAddress becomes the new first row, or null once
									// the list is empty. For example, deleting the first of three
									// rows leaves the former second row in Session.
									if (mAdapter.getCount() > 0) {
										Session.getInstance().setcAddress(mAdapter.getItem(0));
									} else {
										Session.getInstance().setcAddress(null);
									}
								}

								@Override
								public void onFailure(String error) {
									Toast.makeText(ManagerAddress.this,
											"删除失败", Toast.LENGTH_SHORT).show();
								}
							});
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			// Returning true marks the long press as consumed.
			return true;
		}
	};

	private class MyAdapter extends BaseAdapter {
		private List<CustomerAddress> items = new ArrayList();

		/**
		 * Both addItem overloads leave notifyDataSetChanged to the caller, unlike clean and
		 * delete.
		 */
		public void addItem(int i,CustomerAddress item){
			items.add(i,item);
		}
		public void addItem(CustomerAddress item) {
			items.add(item);
		}
		public void clean(){
			items.clear();
			notifyDataSetChanged();
		}

		public void delete(CustomerAddress item) {
			items.remove(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public CustomerAddress getItem(int position) {
			return items.get(position);
		}

		/**
		 * Row ids are just positions, so they change when rows are inserted or deleted.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ManagerAddress.this,
						R.layout.address_item_lv, null);
			}
			TextView address_tv = (TextView) convertView
					.findViewById(R.id.address_tv);
			TextView buyer_tv = (TextView) convertView
					.findViewById(R.id.buyer_tv);
			TextView phone_tv = (TextView) convertView
					.findViewById(R.id.phone_tv);
			address_tv.setText(items.get(position).getAddress());
			buyer_tv.setText(items.get(position).getName());
			phone_tv.setText(items.get(position).getTelephone());

			return convertView;
		}

	}
}
