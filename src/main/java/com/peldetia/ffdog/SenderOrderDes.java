/*
 * Shows one order's details to the person who sent it, and lets them confirm it, open a route map
 * or answer a refund request. onCreate reads an order id and a status from the intent, wires the
 * three sender buttons only when that status is 0, then starts an asynchronous fetch. When the
 * order arrives, getOrderDes stores it in the shared order field, picks which buttons to show from
 * its refund status, fills MyAdapter and calls downTime. MyAdapter builds a header row, product
 * rows, an address row and a totals row. Refund dialog results cancel any running countdown and
 * pass the new refund status back through setResult.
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

/** 发单者订单详情界面 */
public class SenderOrderDes extends BaseActivity implements View.OnClickListener {
	// 倒计时的布局和数值
	private LinearLayout downtime_ll;
	/**
	 * downtimeText shows a finished elapsed time; downtime_tv carries either the live countdown or
	 * a status word.
	 */
	private TextView downtimeText;
	/**
	 * Null until the order fetch succeeds. The adapter rows and the refund handlers read it.
	 */
	private Order order;
	/**
	 * Looked up only when the intent status is 0 and null otherwise, which is why later code
	 * null-checks them before use.
	 */
	private Button open_line_bt, confirm_bt, refund_manage_bt;
	private MyAdapter mAdapter;
	private ListView order_details_lv;
	private int id;
	/**
	 * Set only when the address row is bound in getView. Until then the route button does nothing.
	 */
	private String address = null; // 收货地址
	/**
	 * Created only in the live countdown branch of downTime; cancelled by refund results and
	 * onDestroy.
	 */
	private CountDownTimer countDownTimer;// 倒计时器
	private TextView downtime_tv;
	/**
	 * Compared with order.getRefund_status() to choose which sender buttons to reveal.
	 */
	private int REFUND_STATUS_NONE = 0; // 无退款请求
	private int REFUND_STATUS_REQUEST = 1; // 请求退款
	private int REFUND_STATUS_CONFIRM = 2; // 确认退款
	private int REFUND_STATUS_CANCEL = 3;// 取消退款
	private int REFUND_STATUS_DENIAL = 4; // 拒绝退款
	private int REFUND_STATUS_ING = 5; // 退款中

	/**
	 * Matched against status names that come with the order. NO_SHIPING_STATUS decides whether the
	 * confirm button appears.
	 */
	private final String NO_PAY_STATUS = "未付款";
	private final String PAYED_STATUS = "已付款";
	private final String SHIPPING_STATUS = "发货中";
	private final String SHIP_FINISH_STATUS = "收货确认";
	private final String NO_SHIPING_STATUS = "未发货";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is absent. This id is passed to every order request below.
		id = getIntent().getIntExtra("id", 0);
		// Also defaults to 0, so a missing extra counts as the sender view and shows the buttons.
		int status = getIntent().getIntExtra("status", 0);
		setContentView(R.layout.sender_order_des);
		getActionBar().setTitle("订单详情");
		downtime_tv = (TextView) findViewById(R.id.downtime_tv);
		downtime_ll = (LinearLayout) findViewById(R.id.downtime_ll);
		downtimeText = (TextView) findViewById(R.id.downtimeText);
		mAdapter = new MyAdapter();
		order_details_lv = (ListView) findViewById(R.id.order_details_lv);
		// 状态为0时显示发单者的操作按钮
		if (status==0) {
			LinearLayout sender_btn_ll = (LinearLayout) findViewById(R.id.sender_btn_ll);
			open_line_bt = (Button) findViewById(R.id.open_line_bt);
			confirm_bt = (Button) findViewById(R.id.confirm_bt);
			refund_manage_bt = (Button) findViewById(R.id.refund_manage_bt);
			sender_btn_ll.setVisibility(View.VISIBLE);
			// 订单按钮的绑定
			confirm_bt.setOnClickListener(this);
			open_line_bt.setOnClickListener(this);
			refund_manage_bt.setOnClickListener(this);
			
		}
		// Asynchronous: the two requests after it are sent without waiting for the details to
		// arrive.
		getOrderDes(id);
		readed(id); // 订单已读
		Order.getOrderInfo(id, new BctClientCallback());
	}
	
	/**
	 * Requests the order info with an empty callback, so any response is ignored.
	 */
	private void readed(int id){
		Order.getOrderInfo(id, new BctClientCallback() {
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_bt:
			confirmSend(id);
			break;

		case R.id.open_line_bt:
			// The map is opened only once the address row has been drawn and has filled address.
			Intent intent = new Intent(this, AMapActivity.class);
			if(address!=null){
				intent.putExtra("address", address);
				startActivity(intent);
			}
			
			break;
		case R.id.refund_manage_bt:
			// Agreeing calls confirmRefund and declining calls declineRefund. Both then grey out
			// the refund button and report the new status to the caller.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退款处理");
			builder.setMessage("是否同意对方退款申请");
			builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// 同意退款
					Order.confirmRefund(order.getId(), new BctClientCallback() {
						@Override
						public void onSuccess(Object result) {
							refund_manage_bt.setText("已同意");
							refund_manage_bt.setEnabled(false);
							refund_manage_bt.setBackgroundColor(Color.LTGRAY);
							order.setRefund_status_name("同意退款");
							Intent it= new Intent();
							it.putExtra("refund_status",	"确认退款");		//更改退款状态
							// Result code 1 with the refund_status extra lets the opening screen
							// update its copy of the order.
							setResult(1, it);
							if (countDownTimer != null){
								countDownTimer.cancel();
								// Freezes the display at the time since payment. For example, a
								// payment 90 minutes ago shows 01:30:00. This only happens if a
								// countdown was running.
								showFinishTime(System.currentTimeMillis() - order.getPay_time() * 1000L);
							}
						}

						@Override
						public void onFailure(String message) {
							Toast.makeText(SenderOrderDes.this, message, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onStart() {
							WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes.this);
						}

						@Override
						public void onFinish() {
							WizardAlertDialog.getInstance().closeProgressDialog();
						}
					});
				}
			});
			builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 拒绝退款
					Order.declineRefund(order.getId(), new BctClientCallback() {

						@Override
						public void onSuccess(Object result) {
							refund_manage_bt.setText("已拒绝");
							refund_manage_bt.setEnabled(false);
							refund_manage_bt.setBackgroundColor(Color.LTGRAY);
							order.setRefund_status_name("拒绝退款");
							Intent it= new Intent();
							it.putExtra("refund_status", "拒绝退款");
							setResult(1, it);
							if (countDownTimer != null) {
								countDownTimer.cancel();
								showFinishTime(System.currentTimeMillis() - order.getPay_time() * 1000L);
							}
						}

						@Override
						public void onFailure(String message) {
							Toast.makeText(SenderOrderDes.this, message, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onStart() {
							WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes.this);
						}

						@Override
						public void onFinish() {
							WizardAlertDialog.getInstance().closeProgressDialog();
						}
					});

				}
			});
			builder.show();
			break;

		default:
			break;
		}
	}
	
	
	
	
	
	

	/**
	 * 描述：展示完成时间
	 * @param finishTime
	 */
	private void showFinishTime(long finishTime) {

		// Formats a millisecond duration as a time of day in GMT, so an offset from the epoch
		// reads as hours, minutes and seconds. For example, 5,400,000 ms gives 01:30:00. HH wraps
		// at 24 hours.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String time = formatter.format(finishTime);
		downtimeText.setText(time);
		downtime_tv.setText("已完成");
	}

	/**
	 * 描述：显示支付后的倒计时或完成时间
	 */
	private void downTime() {
		// Order timestamps are in seconds, so each is scaled to milliseconds before it is compared
		// with currentTimeMillis.
		long payTime = order.getPay_time() * 1000L;
		long receivedTime = order.getShip_received_time() * 1000L;
		long refundTime = order.getRefund_time() * 1000L;
		long curTime = System.currentTimeMillis();

		// The countdown window is two hours, which is 7,200,000 ms.
		long countTime = 2 * 60 * 60 * 1000;
		long residueTime = countTime - (curTime - payTime); // 支付完成以后的剩下时间
		long finishTime = receivedTime - payTime; // 收货的完成时间
		long refundEndTime = refundTime - payTime; // 退款完成时间
		
		downtime_ll.setVisibility(View.VISIBLE);
		// Branch order matters here. A refund inside the window takes priority over receipt. A
		// timestamp of 0 makes its difference negative, so that branch is skipped. For example,
		// pay 1000 s and refund 0 gives −1,000,000 ms.
		if ((refundEndTime <= countTime && refundEndTime > 0)) {
			showFinishTime(refundEndTime);
		} else if (finishTime <= countTime && finishTime > 0) {
			showFinishTime(finishTime);
		} else if (residueTime < 2000) {
			downtimeText.setVisibility(View.GONE);
			downtime_tv.setText("已完成");
		} else if (residueTime > countTime){
			downtime_tv.setText("时间有误");
		} else {
			// Counts down the remaining time in 1 s ticks. For example, a payment 30 minutes ago
			// starts near 01:30:00.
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
					cancel();
				}
			}.start();
		}

	}

	/**
	 * 描述：确认订单的调用
	 * @param id
	 */
	private void confirmSend(int id) {
		// On success, both confirm and refund buttons are greyed out, so the order cannot then
		// take a refund answer from this screen.
		SenderOrder.confirmOrder(id, new BctClientCallback() {
			@Override
			public void onSuccess(Object result) {
				confirm_bt.setEnabled(false);
				confirm_bt.setBackgroundColor(Color.LTGRAY);
				refund_manage_bt.setEnabled(false);
				refund_manage_bt.setBackgroundColor(Color.LTGRAY);
				Toast.makeText(SenderOrderDes.this, "确认成功", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(String message) {
				Toast.makeText(SenderOrderDes.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 描述：加载订单详情
	 * @param id
	 */
	private void getOrderDes(int id) {
		// Shows a progress dialog while loading. On success the cached order drives everything
		// else on the screen.
		SenderOrder.orderDes(id, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SenderOrderDes.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();

			}

			@Override
			public void onSuccess(Object result) {
				// The result is cast to SenderOrder and kept in the shared order field.
				order =(SenderOrder) result;
				int refundStatus=order.getRefund_status();
				// refund_manage_bt, like the other two, exists only with status 0.
				if(refundStatus==REFUND_STATUS_REQUEST && refund_manage_bt!=null)
					refund_manage_bt.setVisibility(View.VISIBLE);
				else {
					// With no refund, the route button always appears. The confirm button appears
					// only while the ship status name equals NO_SHIPING_STATUS.
					if(refundStatus==REFUND_STATUS_NONE && confirm_bt!=null && open_line_bt!=null){
						if(order.getShip_status_name().equals(NO_SHIPING_STATUS))
							confirm_bt.setVisibility(View.VISIBLE);
						open_line_bt.setVisibility(View.VISIBLE);
					}
				}
				// The adapter is attached only now, because every fixed row reads order.
				order_details_lv.setAdapter(mAdapter); // 设置适配器
				List<OrderProduct> products = order.getProducts();
				for (OrderProduct product : products) {
					mAdapter.addItem(product);
				}
				mAdapter.notifyDataSetChanged();
				// Runs after the list is filled, so the timer works from the order that was just
				// stored.
				downTime(); // 计时器
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(SenderOrderDes.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}


	/** 详情的adapter */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Wraps the product list in three fixed rows. For n products, row 0 is the header, rows
		 * 1..n are products, row n+1 is the address and row n+2 is the totals.
		 */
		private List<OrderProduct> items = new ArrayList<OrderProduct>();

		public void addItem(OrderProduct item) {
			items.add(item);
		}

		public void clean() {
			items.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The +3 accounts for the header, address and totals rows. For example, 2 products
			// give 5 rows.
			return items.size() + 3;
		}

		@Override
		public OrderProduct getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The three fixed rows always inflate a new view. Only product rows try to reuse
			// convertView.
			View view = convertView;
			if (position == 0) { // 详情列表第一行
				view = View.inflate(SenderOrderDes.this, R.layout.order_details_item_top, null);
				TextView order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
				TextView order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
				TextView order_time_tv = (TextView)view.findViewById(R.id.order_time_tv);
				TextView shop_name_tv = (TextView) view.findViewById(R.id.shop_name_tv);
				TextView payModel = (TextView) view.findViewById(R.id.payModel);
				StringBuffer sb= new StringBuffer();
				sb.append(order.getPay_status_name()).append("  ").append(order.getShip_status_name());
				// Any refund status above none adds its name to the status line.
				if(order.getRefund_status()>REFUND_STATUS_NONE) {
					sb.append("  ").append(order.getRefund_status_name());
					// When the refund failed, the sender's confirm and route buttons (status 0
					// only) are shown again.
					if(order.getOrder_status_name().equals("退款失败") && confirm_bt!=null){
						confirm_bt.setVisibility(View.VISIBLE);
						open_line_bt.setVisibility(View.VISIBLE);
					}
				}
				order_atatus_tv.setText(sb.toString());
				order_sn_tv.setText(order.getSn());
				order_time_tv.setText(order.getAdd_time_format());
				payModel.setText(order.getPay_name());
				// Position is 0 in this branch, so the shop name comes from the first product.
				shop_name_tv.setText(order.getProducts().get(position).getSupplier_name());
			} else if (position == items.size() + 1) {
				view = View.inflate(SenderOrderDes.this, R.layout.order_details_item_bottom, null);
				TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
				TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);
				TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
				//	收货人信息
				view.findViewById(R.id.sender_ll).setVisibility(View.GONE);
				view.findViewById(R.id.sender_phone_ll).setVisibility(View.GONE);
				// The address field is filled here, with "中国" removed, and the route button uses
				// it.
				address=order.getAddress().replace("中国", "");
				address_tv.setText(address);
				phone_tv.setText(order.getTelephone());
				name_tv.setText(order.getConsignee());
				// Tapping the address row dials the consignee's phone through ACTION_CALL.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getTelephone()));
						startActivity(intent);
					}
				});

			} else if (position == items.size() + 2) {
				view = View.inflate(SenderOrderDes.this, R.layout.order_details_item_totle, null);
				TextView products_total_tv = (TextView) view.findViewById(R.id.products_total_tv);
				TextView send_free_tv = (TextView) view.findViewById(R.id.send_free_tv);
				TextView total_tv = (TextView) view.findViewById(R.id.total_tv);
				products_total_tv.setText(CommonUtils.formatCurrency(order.getProduct_amount()));
				send_free_tv.setText(CommonUtils.formatCurrency(order.getShipping_fee()));
				// The total comes from the order's amount field, not from adding the two figures
				// above.
				total_tv.setText(CommonUtils.formatCurrency(order.amount));
			} else {
				ViewHolder holder;
				// 复用的可能是头部或底部的行，没有ViewHolder时重新创建
				if (view == null || !(view.getTag() instanceof ViewHolder)) {
					holder = new ViewHolder();
					view = View.inflate(SenderOrderDes.this, R.layout.order_details_item_conten, null);
					holder.product_name_tv = (TextView) view.findViewById(R.id.product_name_tv);
					holder.product_num_tv = (TextView) view.findViewById(R.id.product_num_tv);
					holder.product_price_tv = (TextView) view.findViewById(R.id.product_price_tv);
					holder.indent_img = (ImageView) view.findViewById(R.id.indent_img);
					holder.gocomment_bt = (Button) view.findViewById(R.id.gocomment_bt);
					holder.gocomment_bt.setVisibility(View.GONE);
					view.setTag(holder);
				}
				holder = (ViewHolder) view.getTag();
				// Subtracting 1 skips the header row. For example, row 1 shows items[0].
				holder.product_name_tv.setText(items.get(position - 1).getName());
				holder.product_num_tv.setText(items.get(position - 1).getQty() + "");
				holder.product_price_tv.setText(CommonUtils.formatCurrency(items.get(position - 1).getPrice()));
				ImageLoader.getInstance().displayImage(items.get(position - 1).getThumbnail().getMedium(), holder.indent_img);
			}
			return view;
		}

	}

	/** 详情item holder */
	private class ViewHolder {
		/**
		 * Caches the product row's views in the row's tag. The comment button is hidden when the
		 * row is created.
		 */
		TextView product_name_tv, product_num_tv, product_price_tv;;
		Button gocomment_bt;
		ImageView indent_img;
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
