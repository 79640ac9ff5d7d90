/*
 * Lists the user's orders filtered by a status string from the intent extra "stutas", under the
 * title from the "title" extra. The list is fetched from the server in every onResume, including
 * the first, so it is refreshed on returning from the detail screen. Each load clears the adapter
 * and then appends the results. Tapping a row stores that order as the session's current order and
 * starts OrderDesActivity1 with no extras. Rows show the payment and shipping status names, the
 * refund status when it is above zero, the order number, the creation time, the amount and the
 * first product's thumbnail.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class OrderClassifyActivity extends BaseActivity {
	private MyAdapter mAdapter;
	/**
	 * The status filter from the intent, sent to the server on each reload.
	 */
	private String stutas;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		String tilte = it.getStringExtra("title");
		stutas = it.getStringExtra("stutas");
		getActionBar().setTitle(tilte);
		setContentView(R.layout.allindent_fragment);
		ListView orderLv = (ListView) this
				.findViewById(R.id.indent_lv);
		mAdapter = new MyAdapter();
		orderLv.setAdapter(mAdapter);
		// Row taps go to MyOnItemClickListener, which opens the order's details.
		orderLv
				.setOnItemClickListener(new MyOnItemClickListener());
	}
	

	private void getOrderList(String stutas) {
		Order.MyClassifyOrderList(stutas, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, OrderClassifyActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();

			}

			@Override
			public void onSuccess(Object obj) {
				ArrayList<Order> items = (ArrayList<Order>) obj;
				int len = items.size();
				// Clearing before appending keeps repeated onResume loads from stacking duplicate
				// rows.
				mAdapter.clean();
				for (int i = 0; i < len; i++) {
					final Order item = items.get(i);
					mAdapter.addItem(item);
				}
				// addItem does not redraw, so one notify follows the whole batch.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				Log.e("获取分类订单", message);
				Toast.makeText(OrderClassifyActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 打开订单详情
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("打开订单详情");
			Order item = mAdapter.getItem(position);
			Intent it = new Intent(OrderClassifyActivity.this,
					OrderDesActivity1.class);
			// The order is handed over through the session, since the intent carries no extras.
			Session.getInstance().setCurrentOrder(item);
			startActivity(it);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate does not load the orders; this call covers the first display and every return
		// to the screen.
		getOrderList(stutas);
	}

	private class MyAdapter extends BaseAdapter {
		private List<Order> items = new ArrayList<Order>();

		public void addItem(Order item) {
			items.add(item);
		}

		public void clean() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Order getItem(int position) {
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
				view = View.inflate(OrderClassifyActivity.this,
						R.layout.allindent_fragment_item, null);
				holder.order_atatus_tv = (TextView) view
						.findViewById(R.id.order_atatus_tv);
				holder.order_total_tv = (TextView) view
						.findViewById(R.id.order_total_tv);
				holder.order_sn_tv = (TextView) view
						.findViewById(R.id.order_sn_tv);
				holder.order_time_tv = (TextView) view
						.findViewById(R.id.order_time_tv);
				holder.order_iv = (ImageView) view.findViewById(R.id.order_iv);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			Order item = items.get(position);
				StringBuffer sb = new StringBuffer();
				// Status names are joined with two spaces, for example "pay  ship", with the
				// refund name added only when the refund status is above zero.
				sb.append(item.getPay_status_name()).append("  ").append(item.getShip_status_name());
				if(item.getRefund_status()>0){
					sb.append("  ").append(item.getRefund_status_name());
				}
				holder.order_atatus_tv.setText(sb.toString());
			holder.order_sn_tv.setText(item.getSn());
			// The creation time is in seconds and becomes milliseconds through the long multiply,
			// so large values do not overflow an int.
			holder.order_time_tv.setText(Utils.formatDateLong(new Date(item.getCreateTime() * 1000L)));
			holder.order_total_tv.setText(CommonUtils.formatCurrency(item.getOrder_amount()));

			// Reads the first product's small thumbnail, so every order must have at least one
			// product.
			ImageLoader.getInstance().displayImage(
					item.getProducts().get(0).getThumbnail().getSmall(),
					holder.order_iv, Options.getListOptions());
			return view;
		}
	}

	/**
	 * Caches a row's views so they are looked up once, when the row is inflated.
	 */
	private class ViewHolder {
		TextView order_atatus_tv;
		TextView order_time_tv;
		TextView order_total_tv;
		TextView order_sn_tv;
		ImageView order_iv;
	}

}
