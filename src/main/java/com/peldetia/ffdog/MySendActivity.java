/*
 * Lists nearby shops (Supplier), fetched using the session's current latitude and longitude, with
 * a checkbox on each row marking whether the user is bound to that shop. Tapping a row toggles the
 * binding on the server. The tap flips the checkbox and the item's is_selected string at once,
 * then calls addSupplier or deleteSupplier. On success the session customer's bound-supplier count
 * takes the server's supplier_num; on failure showBound restores the flag and redraws the list.
 * When the screen is opened with isRegister set, a button appears that starts SendMoney with the
 * same flag and closes this screen. The adapter's items list is the state that the tap handler,
 * showBound and getView share.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Supplier;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MySendActivity extends BaseActivity {

	/**
	 * Read from the "isRegister" intent extra, and false when the extra is absent.
	 */
	private boolean isRegister;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRegister = this.getIntent().getBooleanExtra("isRegister", false);
		setContentView(R.layout.my_send_fragment);
		getActionBar().setTitle("我的帮派");
		// The set-free button is shown and wired only in the register flow; otherwise it keeps its
		// layout visibility.
		if (isRegister) {
			Button setFreeBT = (Button) findViewById(R.id.set_free_bt);
			setFreeBT.setVisibility(View.VISIBLE);
			setFreeBT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MySendActivity.this,SendMoney.class);
					// Passes the register flag on, then finish removes this screen.
					intent.putExtra("isRegister", true);
					startActivity(intent);
					finish();
				}
			});
		}
		ListView my_send_ls = (ListView) findViewById(R.id.my_send_ls);
		mAdapter = new MyAdapter();
		my_send_ls.setAdapter(mAdapter);
		my_send_ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The holder was attached to the row as its tag in getView.
				ViewHolder holder = (ViewHolder) view.getTag();
				// The item is taken from the adapter's list by the tapped position.
				Supplier item = mAdapter.items.get(position);
				int supplier_id = item.getId();
				boolean bSelected = holder.my_send_cb.isChecked();
				// The checkbox and the item's flag flip at once, before the server replies (a
				// refusal flips them back). The flag is the string "true" or "false", which
				// getView compares against when it redraws the row.
				if (bSelected) {
					holder.my_send_cb.setChecked(false);
					item.setIs_selected("false");
					deleteSupplier(supplier_id);
				} else {
					holder.my_send_cb.setChecked(true);
					item.setIs_selected("true");
					addSupplier(supplier_id);
				}
			}
		});

		getSuppliers();
	}

	private void deleteSupplier(final int supplier_id) {
		Supplier.deleteSupplier(supplier_id, new BctClientCallback() {

			@Override
			public void onSuccess(Object obj) {
				// A successful delete gives no toast; it only prints and updates the count.
				System.out.println("我的帮派删除成功");
				// The session's bound-supplier count is the server's, from its answer.
				Session.getInstance().getCustomer().setBoundSupplierNum(JSONHelper.getInt((JSONObject) obj, "supplier_num"));
			}

			@Override
			public void onFailure(String message) {
				System.out.println("我的帮派删除失败");
				Toast.makeText(MySendActivity.this, message, Toast.LENGTH_SHORT).show();
				// The delete was refused, so the row is shown as bound again.
				showBound(supplier_id, "true");
			}
		});
	}

	private void addSupplier(final int supplier_id) {
		
		Supplier.addSupplier(supplier_id, new BctClientCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(MySendActivity.this, "添加成功",
						Toast.LENGTH_SHORT).show();
				Session.getInstance().getCustomer().setBoundSupplierNum(JSONHelper.getInt((JSONObject) obj, "supplier_num"));
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(MySendActivity.this, message,
						Toast.LENGTH_SHORT).show();
				// The add was refused, so the row is shown as unbound again.
				showBound(supplier_id, "false");
			}
		});
	}

	/** A refused tap: the row shows the shop as bound or not again, as the server still has it. */
	private void showBound(int supplier_id, String selected) {
		// Every item with the given id gets the flag, not just the first one found.
		for (Supplier item : mAdapter.items) {
			if (item.getId() == supplier_id) {
				item.setIs_selected(selected);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void getSuppliers() {
		// Needs the session to already hold a location, because both coordinates are read from it.
		Supplier.getSupplier(Session.getInstance().getaMapLocation().getLatitude(),
				Session.getInstance().getaMapLocation().getLongitude(), new BctClientCallback() {

					@Override
					public void onStart() {
						WizardAlertDialog.getInstance().showProgressDialog(
								R.string.app_name, MySendActivity.this);
					}

					@Override
					public void onFinish() {
						WizardAlertDialog.getInstance().closeProgressDialog();
					}

					@Override
					public void onSuccess(Object obj) {
						// Results are appended to whatever the adapter already holds; the list is
						// not cleared first.
						ArrayList<Supplier> items = (ArrayList<Supplier>) obj;
						int len = items.size();
						for (int i = 0; i < len; i++) {
							final Supplier item = items.get(i);
							mAdapter.addItem(item);
						}
						// addItem does not notify the list, so one redraw follows the whole batch.
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String message) {
						// Shows a fixed message instead of the server's failure text.
						Toast.makeText(MySendActivity.this, "获取店铺失败",
								Toast.LENGTH_LONG).show();
					}
				});
		
		
		
	}

	private class MyAdapter extends BaseAdapter {
		public List<Supplier> items = new ArrayList<Supplier>();

		/**
		 * Adds without redrawing; the caller must call notifyDataSetChanged.
		 */
		public void addItem(Supplier shop) {
			items.add(shop);
		}

		/**
		 * Empties the list and redraws it at once.
		 */
		public void clean() {
			this.items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Supplier getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(MySendActivity.this,
						R.layout.my_send_item_fragment, null);
				holder.shop_name = (TextView) view.findViewById(R.id.shop_name);
				holder.address_tv = (TextView) view
						.findViewById(R.id.address_tv);
				holder.distance_tv = (TextView) view
						.findViewById(R.id.distance_tv);
				holder.my_send_cb = (CheckBox) view
						.findViewById(R.id.my_send_cb);
				holder.shop_img_iv = (ImageView) view
						.findViewById(R.id.shop_img_iv);
				// The holder is stored on the row so both recycled rows and the tap handler can
				// reach its views.
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			Supplier shop = items.get(position);
			// Only the exact string "true" checks the box; any other value leaves it unchecked.
			if (items.get(position).is_selected().equals("true")) {
				holder.my_send_cb.setChecked(true);
			} else {
				holder.my_send_cb.setChecked(false);
			}
			holder.shop_name.setText(shop.getName());
			holder.address_tv.setText(shop.getAddress());
			int dis = shop.getDistance();
			String s;
			// Distances above 1000 become kilometres with a decimal fraction: 1500 gives "1.5km"
			// and 2000 gives "2.0km", while exactly 1000 stays "1000m".
			if (dis > 1000)
				s = (dis / 1000.0 + "km");
			else
				s = dis + "m";
			holder.distance_tv.setText(s);
			ImageLoader.getInstance().displayImage(
					shop.getThumbnail().getMedium(), holder.shop_img_iv);
			return view;
		}
	}

	/**
	 * Caches a row's views so they are looked up once, when the row is inflated.
	 */
	private class ViewHolder {
		TextView shop_name;
		TextView address_tv;
		TextView distance_tv;
		CheckBox my_send_cb;
		ImageView shop_img_iv;
	}
}
