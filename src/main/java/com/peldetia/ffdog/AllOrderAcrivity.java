/*
 * Lists the user's orders and opens the details of a tapped one. onCreate attaches the adapter and
 * click listener first, then starts the Order.MyOrderList request. On success every returned order
 * is appended to the adapter and the list refreshes; on failure the list stays empty. Each row
 * shows pay and ship status, sn, creation time, formatted amount and the first product's
 * thumbnail. A tap hands the chosen order over through Session rather than the intent.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.Utils;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class AllOrderAcrivity extends BaseActivity {
	private MyAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allindent_fragment);
		ListView orderLv = (ListView) findViewById(R.id.indent_lv);
		mAdapter = new MyAdapter();
		orderLv.setAdapter(mAdapter);
		orderLv.setOnItemClickListener(new MyOnItemClickListener());
		// Runs after setAdapter so the success callback has an adapter to fill; each success
		// appends to whatever rows are already there.
		getMyOrderList();
		getActionBar().setTitle("全部订单");
	}
	
	private void getMyOrderList() {
		Order.MyOrderList(new BctClientCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj) {
				// Unchecked cast: the callback's object must be an ArrayList of Order.
				ArrayList<Order> orders = (ArrayList<Order>) obj;
				int len = orders.size();
				for (int i = 0; i < len; i++) {
					mAdapter.addItem(orders.get(i));
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String s) {
			}

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, AllOrderAcrivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
		});
	}

	private class ViewHolder {
		TextView order_atatus_tv;
		TextView order_sn_tv;
		TextView order_total_tv;
		TextView order_time_tv;
		ImageView order_iv;
	}

	private class MyAdapter extends BaseAdapter {

		private List<Order> items = new ArrayList<Order>();

		public void addItem(Order item) {
			items.add(item);
		}

		public void clean() {
			items.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Order getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the item id.
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			ViewHolder holder;
			// Views are inflated and looked up only for a new row; a recycled row gets its holder
			// back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(AllOrderAcrivity.this,
						R.layout.allindent_fragment_item, null);
				holder.order_atatus_tv = (TextView) convertView
						.findViewById(R.id.order_atatus_tv);
				holder.order_total_tv = (TextView) convertView
						.findViewById(R.id.order_total_tv);
				holder.order_sn_tv = (TextView) convertView
						.findViewById(R.id.order_sn_tv);
				holder.order_time_tv = (TextView) convertView
						.findViewById(R.id.order_time_tv);
				holder.order_iv = (ImageView) convertView
						.findViewById(R.id.order_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Order order = items.get(i);
			holder.order_atatus_tv.setText(order.getPay_status_name() + "  "
					+ order.getShip_status_name());
			holder.order_sn_tv.setText(order.getSn());
			// createTime is in seconds. The L suffix makes the multiply long, so 90 seconds gives
			// 90000 ms and large values cannot overflow an int.
			holder.order_time_tv.setText(Utils.formatDateLong(new Date(order
					.getCreateTime() * 1000L)));
			holder.order_total_tv.setText(CommonUtils.formatCurrency(order.getOrder_amount()));
			// Every order must carry at least one product, since the first product's small
			// thumbnail is shown.
			ImageLoader.getInstance().displayImage(
					order.getProducts().get(0).getThumbnail().getSmall(),
					holder.order_iv, Options.getListOptions());
			return convertView;
		}
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("打开订单详情");
			Order order = mAdapter.getItem(position);
			Intent intent = new Intent(AllOrderAcrivity.this,
					OrderDesActivity1.class);
			// Set before startActivity so the details screen can find the order in Session.
			Session.getInstance().setCurrentOrder(order);
			AllOrderAcrivity.this.startActivity(intent);
		}

	}
}
