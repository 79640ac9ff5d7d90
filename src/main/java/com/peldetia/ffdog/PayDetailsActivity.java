/*
 * Shows the orders of one payment group and hands the group's totals to PayActivity. onCreate
 * reads group_sn and group_id from the launching Intent and sends the order-hint broadcast.
 * onResume then calls getGroupDetails, so the group is fetched again each time the screen comes
 * back to the front, including after SelectSenderActivity closes. A successful fetch stores the
 * group in Session, shows its amount, and passes it to MyAdapter.setData, which fills the shared
 * orders field that getCount, getView and the payment click all read. Payment is refused until
 * every entry in orders has a non-zero shipping_id.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderGroup;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.sdk.Receiver;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.view.TextAndText;
import com.peldetia.pay.PayActivity;

import java.util.ArrayList;
import java.util.List;

public class PayDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listView;
	private TextView packetTV;
	private TextView senderFreeTv;
	private TextView totalTv;
	private EditText messageEt;

	private MyAdapter mAdapter;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the sender and red-packet
	 * flows apart by them.
	 */
	private final int REQUEST_SENDER = 0;
	private final int REQUEST_PACKET = 1;
	private boolean isback;

	/**
	 * Null until the first successful fetch, and assigned only in MyAdapter.setData.
	 */
	private List<Order> orders;// 订单列表
	private String groupSn;
	private int groupId;
	private TextView receiver_tv;
	private TextView phone_tv;
	private TextView address_tv;
	private boolean isSelect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// group_sn drives the fetch in onResume; group_id falls back to 0 when the extra is
		// missing and is only forwarded to SelectSenderActivity.
		groupSn = getIntent().getStringExtra("group_sn");
		groupId = getIntent().getIntExtra("group_id", 0);
		getActionBar().setTitle("订单详情");
		setContentView(R.layout.pay_details_activity);
		listView = (ListView) findViewById(R.id.pay_details_lv);
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);
		totalTv = (TextView) findViewById(R.id.total_tv);
		findViewById(R.id.payment_bt).setOnClickListener(this);
		// 清空订单提示
		Intent intent = new Intent();
		intent.setAction("com.peldetia.ffdog.orderhint");
		sendBroadcast(intent);

		receiver_tv = (TextView) findViewById(R.id.receiver_tv);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		address_tv = (TextView) findViewById(R.id.address_tv);
	}

	protected void onResume() {
		super.onResume();
		getGroupDetails(groupSn);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payment_bt:
			// Ignores a click made before the first fetch. Because orders is assigned only in
			// setData, a non-null orders means mAdapter.group is also set, so the extras below can
			// be read from it.
			if (orders == null) {
				return;
			}
			boolean isSelectSender = true;
			if (orders != null) {
				// 每个订单都必须已选择送货人
				for (Order order : orders) {
					// A zero shipping_id marks an order without a chosen sender; one such order is
					// enough to block payment and show the toast.
					if (order.shipping_id == 0) {
						isSelectSender = false;
						break;
					}
				}
				if (!isSelectSender) {
					Toast.makeText(getApplicationContext(), "请选择送货人",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					Intent intent = new Intent(this, PayActivity.class);
					intent.putExtra("amount", mAdapter.group.getAmount());
					intent.putExtra("group_sn", mAdapter.group.getGroup_sn());
					intent.putExtra("ship_total",
							mAdapter.group.getShipTotal());
					intent.putExtra("product_total",
							mAdapter.group.getProductTotal());
					
					intent.putExtra("coupon_money",mAdapter.group.coupon_money);//优惠券
					
					startActivity(intent);
					// The red packet and sender choices in Session are cleared only after the
					// hand-off to PayActivity, and this screen finishes so it is not returned to.
					Session.getInstance().setRedPacket(null);// 清空红包选项
					Session.getInstance().setSender(null);// 清空送货人选项
					this.finish();
				}
			}
			break;

		default:
			break;
		}
	}

	public void bindSecondOrderRow() {
		// Reads the entry at index 1, so orders must hold at least two entries when this is
		// called.
		Order order = orders.get(1);
		View v = View.inflate(this, R.layout.pay_product_item2, null);
		TextAndText shopName = (TextAndText) v.findViewById(R.id.shop_name);
		TextAndText product_price = (TextAndText) v
				.findViewById(R.id.product_price);
		TextAndText orderNum = (TextAndText) v.findViewById(R.id.order_num);
		TextAndText sender = (TextAndText) v.findViewById(R.id.sender);
		TextAndText sendFree = (TextAndText) v.findViewById(R.id.send_free);
		Button selectSender = (Button) v.findViewById(R.id.select_sender);

		shopName.getValueTv().setText(order.getSupplierName());
		product_price.getValueTv().setText(order.getSn() + "");
		orderNum.getValueTv().setText(order.getShipping_fee() + "");
		if (TextUtils.isEmpty(order.getSender_telephone())) {
			sender.setVisibility(View.VISIBLE);
			sendFree.setVisibility(View.VISIBLE);
			sender.getValueTv().setText(order.getSender_name());
			sendFree.getValueTv().setText(
					CommonUtils.formatCurrency(order.getShipping_fee()));
		}

		selectSender.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
	}

	private void showSenderPrice() {
		if (Session.getInstance().getSender() != null) {
		}
	}

	/** 设置红包金额 */
	private void showPacketPrice() {
		if (Session.getInstance().getRedPacket() != null) {
			packetTV.setTextColor(Color.RED);
			packetTV.setText(CommonUtils.formatCurrency(Session.getInstance()
					.getRedPacket().money));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is the value of RESULT_CANCELED, so these branches run when the child finishes without
		// setting another result, for instance on the back key.
		if (requestCode == REQUEST_SENDER && resultCode == 0) {
			showSenderPrice();
		} else if (requestCode == REQUEST_PACKET && resultCode == 0) {
			showPacketPrice();
		}
	}

	/** 获取订单列表 */
	private void getGroupDetails(String group_sn) {
		OrderGroup.getPayGroupDetails(group_sn, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, PayDetailsActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				OrderGroup group = (OrderGroup) obj;
				Session.getInstance().setGroup(group);
				totalTv.setText(CommonUtils.formatCurrency(group.getAmount()));
				mAdapter.setData(group);

				// Receiver name, phone and address are filled only on the first successful fetch;
				// later reloads from onResume update the total and the rows but leave them as they
				// are.
				if (!isInitData) {
					isInitData = true;
					Receiver receiver = group.getReceiver();
					receiver_tv.setText(receiver.consignee);
					phone_tv.setText(receiver.telephone);
					address_tv.setText(receiver.address);
				}
			}

			@Override
			public void onFailure(String error) {
				Toast.makeText(PayDetailsActivity.this, error, Toast.LENGTH_LONG)
						.show();
			}

		});
	}

	/**
	 * Read by the callback in getGroupDetails; it is initialised with the instance, so the first
	 * fetch of each new activity sees false.
	 */
	private boolean isInitData = false;

	/**
	 * Supplies one row per entry in orders and keeps the last OrderGroup so onClick can read the
	 * amounts from it.
	 */
	private class MyAdapter extends BaseAdapter {

		private OrderGroup group;
		private List<OrderProduct> products = new ArrayList<OrderProduct>();

		public void setData(OrderGroup group) {
			this.group = group;
			// When the group carries coupon money, an extra Order is appended after the real
			// orders. getView sees its isRedPacket flag and renders it as the red-packet row, and
			// getCount includes it. With coupon_money 0 the list is shown as returned.
			if (group.coupon_money == 0) {
				orders = group.getOrders();
				notifyDataSetChanged();
			} else {
				orders = group.getOrders();
				orders.add(new Order(group.coupon_money, true, 1));
				notifyDataSetChanged();
			}
		}

		/** 将二级产品数据转一级--便于取某个数据 */
		public void initProductList() {
			// Flattens the products of every order into products. It appends without clearing, so
			// a second call adds each product again.
			for (Order order : group.getOrders()) {
				for (OrderProduct product : order.getProducts()) {
					products.add(product);
				}
			}
		}

		@Override
		public int getCount() {
			return orders == null ? 0 : orders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Order order = orders.get(position);
			// The coupon entry gets a single line showing its redpacket value formatted as
			// currency.
			if (order.isRedPacket) {
				View v = View.inflate(PayDetailsActivity.this,
						R.layout.item_redpacket, null);
				TextView tv_redpacket = (TextView) v
						.findViewById(R.id.tv_redpacket);
				tv_redpacket.setText("红包："
						+ CommonUtils.formatCurrency(order.redpacket));
				return v;
			} else {
				final List<OrderProduct> products = order.getProducts();
				View v = View.inflate(PayDetailsActivity.this,
						R.layout.pay_product_item2, null);
				TextAndText shopName = (TextAndText) v
						.findViewById(R.id.shop_name);
				TextAndText product_price = (TextAndText) v
						.findViewById(R.id.product_price);
				TextAndText orderNum = (TextAndText) v
						.findViewById(R.id.order_num);
				TextAndText sender = (TextAndText) v.findViewById(R.id.sender);
				TextAndText sendFree = (TextAndText) v
						.findViewById(R.id.send_free);
				Button selectSender = (Button) v
						.findViewById(R.id.select_sender);
				LinearLayout desc = (LinearLayout) v.findViewById(R.id.desc);
				
				//查看订单内容
				desc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PayDetailsActivity.this,PayContentDetailActivity.class);
						intent.putExtra("id",order.getId());
						startActivity(intent);
								
					}
				});

				// The shop name is taken from the first product, so each non-coupon order needs a
				// non-empty product list.
				shopName.getValueTv()
						.setText(products.get(0).getSupplier_name());
				product_price
						.getValueTv()
						.setText(
								CommonUtils.formatCurrency(order
										.getOrder_amount()) + "");
				orderNum.getValueTv().setText(order.getSn() + "");
				// An empty name or the literal text "null" counts as no sender chosen. Only
				// otherwise are the sender and fee rows made visible and filled.
				if (TextUtils.isEmpty(order.getSender_name())
						|| order.getSender_name().equals("null")) {
					// 尚未选择送货人
				} else {
					sender.setVisibility(View.VISIBLE);
					sendFree.setVisibility(View.VISIBLE);
					sender.getValueTv().setText(order.getSender_name());
					sendFree.getValueTv().setText(
							CommonUtils.formatCurrency(order.getShipping_fee()));
				}

				selectSender.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(PayDetailsActivity.this,
								SelectSenderActivity.class);
						intent.putExtra("group_id", groupId);
						intent.putExtra("group_sn", groupSn);
						// The order id is sent as a String, while group_id goes as an int.
						intent.putExtra("order_id", order.getId() + "");// 订单id
						// The chosen sender itself appears when onResume reloads the group.
						startActivityForResult(intent, REQUEST_SENDER);
					}
				});

				return v;
			}
		}
	}
}
