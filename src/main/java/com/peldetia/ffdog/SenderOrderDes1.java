/*
 * Shows one sender order in a list, loaded by the order id passed in the starting intent. onCreate
 * reads the "id" and "status" extras and, for status 100, wires the fixed button bar. It then
 * calls getOrderDes, which fetches a SenderOrder, stores it in the order field, picks the visible
 * buttons by refund status and fills MyAdapter. The adapter draws a header row, one row per
 * product, an address row and a totals row. Binding a product row captures the countdown views and
 * calls downTime, which shows elapsed time or runs a two-hour countdown from pay time. Accepting
 * or declining a refund in onClick stops that countdown, shows the final time and sets a result
 * for the calling screen.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.sdk.SenderOrder;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SenderOrderDes1 extends BaseActivity implements View.OnClickListener
{

	/**
	 * Order id from the "id" extra, default 0; used for the detail fetch, the info fetch and
	 * confirmSend.
	 */
	private int id;
	private MyAdapter mAdapter;

	/**
	 * Null until getOrderDes succeeds; the adapter and the refund callbacks read it without a
	 * check.
	 */
	private Order order;
	/**
	 * These buttons come from the activity layout when status is 100, or from the header row when
	 * status is 0; otherwise they stay null, hence the null checks before use.
	 */
	private Button confirm_bt;
	private Button open_line_bt;
	private Button refund_manage_bt;
	private ListView order_details_lv;
	/**
	 * Delivery address with "中国" removed; set on load and on each address-row bind, and the map
	 * button does nothing while it is null.
	 */
	private String address = null;
	private final String NO_PAY_STATUS = "未付款";
	private final String PAYED_STATUS = "已付款";
	private final String SHIPPING_STATUS = "发货中";
	private final String SHIP_FINISH_STATUS = "收货确认";
	private final String NO_SHIPING_STATUS = "未发货";
	/**
	 * These three views belong to the first product row that binds and stay null until then, so
	 * showFinishTime and downTime need that row bound first.
	 */
	private TextView downtime_tv;
	private LinearLayout downtime_ll;
	private TextView downtimeText;

	//verify refund status
	private int REFUND_STATUS_NONE = 0;
	/**
	 * Compared with order.getRefund_status(): REQUEST (1) shows the refund button and NONE (0)
	 * shows confirm and route; the other codes keep the layout's own visibility.
	 */
	private int REFUND_STATUS_REQUEST = 1;
	private int REFUND_STATUS_CONFIRM = 2;
	private int REFUND_STATUS_CANCEL = 3;
	private int REFUND_STATUS_DENIAL = 4;
	private int REFUND_STATUS_ING = 5;

	/**
	 * Set after the first product row binds and never reset, so every later product bind hides
	 * that row's countdown area and downTime keeps writing to the views captured first.
	 */
	private boolean hasDownTimeViews;

	/**
	 * Kept in a field so refund callbacks, later binds and onDestroy can cancel it.
	 */
	private CountDownTimer countDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.id = getIntent().getIntExtra("id", 0);
		// Picks the button source: 100 uses the activity's button bar, 0 uses buttons inside the
		// header row.
		int status = getIntent().getIntExtra("status", 0);

		this.setContentView(R.layout.sender_order_des);
		getActionBar().setTitle("订单详情");
		mAdapter = new MyAdapter();
		order_details_lv = (ListView) findViewById(R.id.order_details_lv);
		if(status == 100)
		{
			LinearLayout sender_btn_ll = (LinearLayout) findViewById(R.id.sender_btn_ll);
			open_line_bt = (Button) findViewById(R.id.open_line_bt);
			confirm_bt = (Button) findViewById(R.id.confirm_bt);
			refund_manage_bt = (Button) findViewById(R.id.refund_manage_bt);


			sender_btn_ll.setVisibility(View.VISIBLE);
			confirm_bt.setOnClickListener(this);
			open_line_bt.setOnClickListener(this);
			refund_manage_bt.setOnClickListener(this);
		}
		// getOrderDes fills the screen; the getOrderInfo call below gets a plain
		// BctClientCallback, so this activity does nothing with its result.
		getOrderDes(id);
		Order.getOrderInfo(id,new BctClientCallback());
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.confirm_bt:
				confirmSend(id);
				break;
			case R.id.open_line_bt:
				Intent intent = new Intent(SenderOrderDes1.this, AMapActivity.class);
				// Before the order loads the address is null and a tap starts nothing.
				if(address != null)
				{
					intent.putExtra("address", address);
					startActivity(intent);
				}
				break;
			case R.id.refund_manage_bt:
				// The dialog sends the decision for order.getId(), so it relies on the order
				// having loaded.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("退款处理");
				builder.setMessage("是否同意对方退款申请");
				builder.setPositiveButton("同意", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Order.confirmRefund(order.getId(), new BctClientCallback()
						{
							@Override
							public void onSuccess(Object result)
							{
								refund_manage_bt.setText("已同意");
								refund_manage_bt.setEnabled(false);
								refund_manage_bt.setBackgroundColor(Color.LTGRAY);
								// Updating the local order lets the header row show the new refund
								// name when it is next bound.
								order.setRefund_status_name("同意退款");
								// RESULT_CODE with "refund_status" tells the calling screen the
								// refund was accepted.
								Intent intent = new Intent();
								intent.putExtra("refund_status", "确认退款");
								setResult(ShipSendsOrder.RESULT_CODE, intent);

								// The countdown is frozen at time elapsed since payment; for
								// example, paid 30 minutes ago gives 1,800,000 ms, shown as
								// 00:30:00.
								if(countDownTimer != null)
								{
									countDownTimer.cancel();
									showFinishTime(System.currentTimeMillis() - order.getPay_time() * 1000);
								}
							}

							@Override
							public void onFailure(String message)
							{
								Toast.makeText(SenderOrderDes1.this, message, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onStart()
							{
								WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes1.this);
							}

							@Override
							public void onFinish()
							{
								WizardAlertDialog.getInstance().closeProgressDialog();
							}
						});
					}
				});
				builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Order.declineRefund(order.getId(), new BctClientCallback()
						{
							@Override
							public void onSuccess(Object result)
							{
								refund_manage_bt.setText("已拒绝");
								refund_manage_bt.setEnabled(false);
								refund_manage_bt.setBackgroundColor(Color.LTGRAY);
								order.setRefund_status_name("拒绝退款");
								Intent intent = new Intent();
								intent.putExtra("refund_status", "拒绝退款");
								setResult(ShipSendsOrder.RESULT_CODE, intent);

								if(countDownTimer != null)
								{
									countDownTimer.cancel();
									showFinishTime(System.currentTimeMillis() - order.getPay_time() * 1000);
								}
							}

							@Override
							public void onFailure(String message)
							{
								Toast.makeText(SenderOrderDes1.this, message, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onStart()
							{
								WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes1.this);
							}

							@Override
							public void onFinish()
							{
								WizardAlertDialog.getInstance().closeProgressDialog();
							}
						});
					}
				});
				builder.show();
				break;
		}
	}

	/**
	 * Formats a millisecond duration as a clock time in GMT, so 5,400,000 ms prints 01:30:00; 24
	 * hours or more wraps around.
	 */
	private void showFinishTime(long finishTime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String time = formatter.format(finishTime);
		downtimeText.setText(time);
		downtime_tv.setText("已完成");
	}

	/**
	 * Picks the first case that fits: a refund within two hours of payment shows that elapsed
	 * time, then a receipt within two hours, then expiry, then a bad pay time, and otherwise a
	 * live countdown.
	 */
	private void downTime()
	{
		// Server times are in seconds.
		long payTime = this.order.getPay_time() * 1000;
		// A zero received or refund time makes the matching difference negative, so that case is
		// skipped.
		long receivedTime = this.order.getShip_received_time() * 1000;
		long refundTime = this.order.getRefund_time() * 1000;
		long curTime = System.currentTimeMillis();
		// Two hours in milliseconds: 7,200,000.
		long countTime = 3600 * 2 * 1000;
		// Example: paid at 10:00, now 10:30, residue is 7,200,000 − 1,800,000 = 5,400,000, so the
		// timer starts at 01:30:00.
		final long residueTime = countTime - (curTime - payTime);
		final long finishTime = receivedTime - payTime;
		// Example: refund 45 minutes after payment gives 2,700,000, which lies in (0, countTime],
		// so 00:45:00 is shown.
		final long refundEndTime = refundTime - payTime;
		downtime_ll.setVisibility(View.VISIBLE);
		if (refundEndTime <= countTime && refundEndTime > 0) {
			showFinishTime(refundEndTime);
		} else if (finishTime <= countTime && finishTime > 0) {
			showFinishTime(finishTime);
		} else if (residueTime < 2000) {
			downtimeText.setVisibility(View.GONE);
			downtime_tv.setText("已完成");
		} else if (residueTime > countTime) {
			downtime_tv.setText("时间有误");
		} else {
			// Kept in a field so the refund callbacks can cancel it and show the final time. A
			// product row's bind starts it again, so the one running before is cancelled.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Ticks each second, writing the remaining time as HH:mm:ss into the label view.
			countDownTimer = new CountDownTimer(residueTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
					formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
					String hms = formatter.format(millisUntilFinished);
					downtime_tv.setText(hms);
				}

				@Override
				public void onFinish() {
					downtime_tv.setText("已完成");
					this.cancel();
				}
			}.start();
		}
	}

	/*************************************确认发货*********************************************/
	private void confirmSend(int id)
	{
		// On success, the confirm and refund buttons are greyed out; unlike the other requests, no
		// progress dialog is shown.
		SenderOrder.confirmOrder(id, new BctClientCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				confirm_bt.setEnabled(false);
				confirm_bt.setBackgroundColor(Color.LTGRAY);
				if (refund_manage_bt != null) {
					refund_manage_bt.setEnabled(false);
					refund_manage_bt.setBackgroundColor(Color.LTGRAY);
				}
				Toast.makeText(SenderOrderDes1.this, "确认成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String message)
			{
				Toast.makeText(SenderOrderDes1.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void getOrderDes(int id)
	{
		// Shows a progress dialog for the whole request and fills the list only on success.
		SenderOrder.orderDes(id, new BctClientCallback()
		{
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes1.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object result) {
				order = (SenderOrder) result;
				address = order.getAddress().replace("中国", "");
				//verify it's need to display refund manage button or not
				int refundStatus = order.getRefund_status();
				// Statuses 2 to 5 change no button here, and buttons that were never bound are
				// skipped by the null checks.
				if (refundStatus == REFUND_STATUS_REQUEST && refund_manage_bt != null) {
					refund_manage_bt.setVisibility(View.VISIBLE);
				} else if (refundStatus == REFUND_STATUS_NONE && confirm_bt != null && open_line_bt != null) {
					// Confirm appears only when the shipping status name equals NO_SHIPING_STATUS;
					// route appears for every order without a refund.
					if(order.getShip_status_name().equals(NO_SHIPING_STATUS)){
						confirm_bt.setVisibility(View.VISIBLE);
					}

					open_line_bt.setVisibility(View.VISIBLE);
				}

				// The adapter is attached only here, so getView never runs while order is null.
				order_details_lv.setAdapter(mAdapter);
				List<OrderProduct> products = order.getProducts();
				// Items are appended to the existing list, so a second successful load would add
				// the products again.
				for (OrderProduct product : products) {
					mAdapter.addItem(product);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(SenderOrderDes1.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class MyAdapter extends BaseAdapter
	{

		private List<OrderProduct> items = new ArrayList<OrderProduct>();

		public void addItem(OrderProduct item)
		{
			items.add(item);

		}

		public void clean()
		{
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Three fixed rows are added around the products: with 2 products there are 5 rows,
			// namely header 0, products 1–2, address 3 and totals 4.
			return items.size() + 3;
		}

		@Override
		public OrderProduct getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View itemView;
			// Each call inflates a new view and ignores convertView, so the header's button
			// lookups repeat on every bind.
			if(position == 0)
			{
				itemView = View.inflate(SenderOrderDes1.this, R.layout.order_details_item_top_send, null);
				TextView order_atatus_tv = (TextView) itemView.findViewById(R.id.order_atatus_tv);
				TextView order_sn_tv = (TextView) itemView.findViewById(R.id.order_sn_tv);
				TextView order_time_tv = (TextView) itemView.findViewById(R.id.order_time_tv);
				TextView shop_name_tv = (TextView) itemView.findViewById(R.id.shop_name_tv);
				TextView payModel = (TextView) itemView.findViewById(R.id.payModel);
				StringBuffer sb = new StringBuffer();
				sb.append(order.getPay_status_name());
				sb.append("  ");
				sb.append(order.getShip_status_name());
				// Any nonzero refund status appends its name after the pay and ship names.
				if(order.getRefund_status() > REFUND_STATUS_NONE){
					sb.append("  ");
					sb.append(order.getRefund_status_name());
					// After a failed refund, confirm and route are shown again, where bound.
					if(order.getOrder_status_name().equals("退款失败") && confirm_bt != null){
						confirm_bt.setVisibility(View.VISIBLE);
						open_line_bt.setVisibility(View.VISIBLE);
					}
				}

				order_atatus_tv.setText(sb.toString());
				order_sn_tv.setText(order.getSn());
				order_time_tv.setText(order.getAdd_time_format());

				payModel.setText(order.getPay_name());
				// Position is 0 here, so this shows the first product's supplier.
				shop_name_tv.setText(order.getProducts().get(position).getSupplier_name());

				int status = getIntent().getIntExtra("status", 0);
				// For status 0 the button fields are replaced with this row's buttons on each bind
				// and shown whatever the refund status is; onClick still matches them by id.
				if(status == 0){

					open_line_bt = (Button) itemView.findViewById(R.id.open_line_bt);
					confirm_bt = (Button) itemView.findViewById(R.id.confirm_bt);

					open_line_bt.setVisibility(View.VISIBLE);
					confirm_bt.setVisibility(View.VISIBLE);
					confirm_bt.setOnClickListener(SenderOrderDes1.this);
					open_line_bt.setOnClickListener(SenderOrderDes1.this);
				}
			}
			else if(position == items.size() + 1)
			{
				itemView = View.inflate(SenderOrderDes1.this, R.layout.order_details_item_bottom, null);
				TextView address_tv = (TextView) itemView.findViewById(R.id.address_tv);
				TextView phone_tv = (TextView) itemView.findViewById(R.id.phone_tv);
				TextView name_tv = (TextView) itemView.findViewById(R.id.name_tv);
				itemView.findViewById(R.id.sender_ll).setVisibility(View.GONE);
				itemView.findViewById(R.id.sender_phone_ll).setVisibility(View.GONE);
				address = order.getAddress().replace("中国", "");
				address_tv.setText(address);
				phone_tv.setText(order.getTelephone());
				name_tv.setText(order.getConsignee());
				Button contact_bt = (Button) itemView.findViewById(R.id.contact_bt);
				contact_bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ACTION_CALL dials at once rather than opening the dialer, which Android
						// allows only with the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getTelephone()));
						startActivity(intent);
					}
				});
			}
			else if(position == items.size() + 2)
			{
				itemView = View.inflate(SenderOrderDes1.this, R.layout.order_details_item_totle, null);
				TextView products_total_tv = (TextView) itemView.findViewById(R.id.products_total_tv);
				TextView send_free_tv = (TextView) itemView.findViewById(R.id.send_free_tv);
				TextView total_tv = (TextView) itemView.findViewById(R.id.total_tv);

				products_total_tv.setText(CommonUtils.formatCurrency(order.getProduct_amount()));
				send_free_tv.setText(CommonUtils.formatCurrency(order.getShipping_fee()));
				total_tv.setText(CommonUtils.formatCurrency(order.amount));
			}
			else
			{
				ViewHolder holder = new ViewHolder();
				itemView = View.inflate(SenderOrderDes1.this, R.layout.order_details_item_conten_send, null);
				holder.product_name_tv = (TextView) itemView.findViewById(R.id.product_name_tv);
				holder.product_num_tv = (TextView) itemView.findViewById(R.id.product_num_tv);
				holder.product_price_tv = (TextView) itemView.findViewById(R.id.product_price_tv);
				holder.indent_img = (ImageView) itemView.findViewById(R.id.indent_img);
				holder.gocomment_bt = (Button) itemView.findViewById(R.id.gocomment_bt);

				holder.gocomment_bt.setVisibility(View.GONE);
				// only the first product row shows the countdown
				if (hasDownTimeViews) {
					itemView.findViewById(R.id.detail).setVisibility(View.GONE);
					itemView.findViewById(R.id.downtime_ll).setVisibility(View.GONE);
				} else {
					downtime_tv = (TextView) itemView.findViewById(R.id.downtime_tv);
					downtime_ll = (LinearLayout) itemView.findViewById(R.id.downtime_ll);
					downtimeText = (TextView) itemView.findViewById(R.id.downtimeText);
				}
				hasDownTimeViews = true;
				// Runs on every product-row bind, so scrolling restarts the countdown from the
				// current clock.
				downTime();

				holder.product_name_tv.setText((items.get(position - 1).getName()));
				holder.product_num_tv.setText(items.get(position - 1).getQty() + "");
				holder.product_price_tv.setText(CommonUtils.formatCurrency(items.get(position - 1).getPrice()));

				// Loads the medium thumbnail into the row's image view without blocking the bind.
				ImageLoader.getInstance().displayImage(items.get(position - 1).getThumbnail().getMedium(), holder.indent_img);
			}
			return itemView;
		}
	}

	/**
	 * Holds one product row's views; a new holder is made for each bind.
	 */
	private class ViewHolder
	{
		ImageView indent_img;
		TextView product_name_tv;
		TextView product_num_tv;
		TextView product_price_tv;
		Button gocomment_bt;
	}

	@Override
	protected void onDestroy() {
		// The countdown would go on ticking into this screen's views.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
}
