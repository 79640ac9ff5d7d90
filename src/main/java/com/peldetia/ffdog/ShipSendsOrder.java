/*
 * Lists sender orders for one status read from the launching intent (0 titled as not shipped, 1 or
 * a missing extra titled as completed) and reloads them on every resume. The fetch callback
 * empties the adapter and refills it. The adapter shows each order's status text, number, time,
 * amount and first product thumbnail. Tapping a row opens SenderOrderDes1 for a result; a
 * RESULT_CODE reply with data writes the returned refund status name into the tapped order and
 * redraws the list.
 */
package com.peldetia.ffdog;

import android.app.ActionBar;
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
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.SenderOrder;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 * 
 */
public class ShipSendsOrder extends BaseActivity {
	/**
	 * Order last tapped; it is the same instance the adapter holds, so setting its refund status
	 * name in onActivityResult changes what that row shows.
	 */
	private SenderOrder order;
	private MyAdapter mAdapter;
	/**
	 * Request code that onActivityResult matches to know the reply comes from the details screen.
	 */
	private final int REQUST_CODE = 0;
	/**
	 * onActivityResult applies the returned refund status only when the result code equals this
	 * value.
	 */
	public static final int RESULT_CODE = 1;
	private int status ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 1 when the extra is missing; a value other than 0 or 1 leaves the action bar
		// title unchanged.
		status = getIntent().getIntExtra("status", 1);
		setContentView(R.layout.allindent_fragment);
		ActionBar actionBar = this.getActionBar();
		if(status == 1){
			actionBar.setTitle("已完成");
		}else if(status == 0){
			actionBar.setTitle("未发货");
		}
		ListView orderLv = (ListView) this.findViewById(R.id.indent_lv);
		mAdapter = new MyAdapter();
		orderLv.setAdapter(mAdapter);
		orderLv.setOnItemClickListener(new MyOnItemClickListener());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the list each time the screen returns to
		// the foreground, including after the details screen closes.
		getSenderOrders(status);
	}
	// 获取订单列表
	private void getSenderOrders(int s) {
		SenderOrder.getOrders(s, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, ShipSendsOrder.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				// The cast relies on getOrders delivering an ArrayList of SenderOrder.
				@SuppressWarnings("unchecked")
				ArrayList<SenderOrder> orders = (ArrayList<SenderOrder>) obj;
				int len = orders.size();
				// 清空数据
				mAdapter.clean();
				for (int i = 0; i < len; i++) {
					mAdapter.addItem(orders.get(i));
				}
				mAdapter.notifyDataSetChanged();
			}

			// A failed fetch leaves the current rows in place and shows no message.
			@Override
			public void onFailure(String message) {
			}

		});
	}
	/**
	 * Caches a row's subviews in the view's tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView order_atatus_tv;
		TextView order_sn_tv;
		TextView order_time_tv;
		TextView order_total_tv;
		ImageView order_iv;
	}

	private class MyAdapter extends BaseAdapter {
		private List<SenderOrder> items = new ArrayList<SenderOrder>();

		public void addItem(SenderOrder item) {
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
		public SenderOrder getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup vg) {
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(ShipSendsOrder.this,R.layout.allindent_fragment_item, null);
			    holder.order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
			    holder.order_total_tv = (TextView) view.findViewById(R.id.order_total_tv);
			    holder.order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
			    holder.order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
			    holder.order_iv = (ImageView) view.findViewById(R.id.order_iv);
			    view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			SenderOrder order = items.get(i);
			// For example, pay status "paid", ship status "unshipped" and refund_status 0 give
			// "paid  unshipped"; a refund_status above 0 appends two spaces and the refund status
			// name.
			StringBuffer sb = new StringBuffer();
			sb.append(order.getPay_status_name());
			sb.append("  ");
			sb.append(order.getShip_status_name());
			if(order.getRefund_status()>0){
				sb.append("  ");
				sb.append(order.getRefund_status_name());
			}
			holder.order_atatus_tv.setText(sb.toString());
			holder.order_sn_tv.setText(order.getSn());
			System.out.println(order.getAdd_time());
			holder.order_time_tv.setText(order.getAdd_time_format());
			holder.order_total_tv.setText(CommonUtils.formatCurrency(order.getAmount()));
			// The thumbnail shown is the small image of the order's first product.
			ImageLoader.getInstance().displayImage(order.getProducts().get(0).getThumbnail().getSmall(),
					holder.order_iv, Options.getListOptions());
			return view;
		}
	}
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("打开订单详情");
			Intent intent = new Intent(ShipSendsOrder.this, SenderOrderDes1.class);
			// Kept in the field so onActivityResult can update this order when the details screen
			// replies.
			order = mAdapter.getItem(position);
			intent.putExtra("id", order.getId());
			intent.putExtra("status", status);
			startActivityForResult(intent, REQUST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUST_CODE && resultCode == RESULT_CODE){
			// Without data the reply is ignored and the list is not redrawn.
			if(data == null)
				return ;
			order.setRefund_status_name(data.getStringExtra("refund_status"));
			mAdapter.notifyDataSetChanged();
		}
	}
}
