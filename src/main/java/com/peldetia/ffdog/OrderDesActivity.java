/*
 * Shows one order's details, taken from the Session, and offers the actions that fit its payment,
 * shipping and refund state. onCreate builds a single ListView whose adapter puts a header, one
 * row per product, an address row and a totals row in that order. Button clicks open the refund,
 * pay, dial and comment screens or call Order's remote methods, and onActivityResult changes the
 * buttons when those screens return. downTime either shows how long the order took or starts a
 * countdown of the two hours after payment. The countDownTimer field is shared with the confirm
 * callback and onDestroy, both of which cancel it.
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
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class OrderDesActivity extends BaseActivity implements View.OnClickListener{

	private Order order;
	private List<OrderProduct> products;
	private Button cancel_order,contact_bt,refund_bt,confirm_bt,gopay_bt;

	private TextView downtime_tv,downtimeText;
	private CountDownTimer countDownTimer;
	private LinearLayout downtime_ll;
	/**
	 * Label texts. Only SHIP_FINISH_STATUS has the same value as the literal that getView compares
	 * against the ship status name.
	 */
	private final String NO_PAY_STATUS="未付款";
	private final String PAYED_STATUS="已付款";
	private final String SHIPPING_STATUS="发货中";
	private final String SHIP_FINISH_STATUS="收货确认";
	private final String NO_SHIPING_STATUS="未发货";

	/**
	 * Refund codes read from order.getRefund_status(). Any value other than REFUND_STATUS_NONE
	 * counts as a refund already started.
	 */
	private int REFUND_STATUS_NONE=0;
	private int REFUND_STATUS_REQUEST=1;
	private int REFUND_STATUS_CONFIRM=2;
	private int REFUND_STATUS_CANCEL=3;
	private int REFUND_STATUS_DENIAL=4;
	private int REFUND_STATUS_ING=5;

	/**
	 * Request code used to launch RefundCauseActivity. onActivityResult pairs it with result code
	 * 1.
	 */
	private int REQUST_CODE_REFUND = 0;
	
	/**
	 * Stays null until a product's comment button is tapped, so onActivityResult checks it before
	 * hiding it.
	 */
	private Button goCommentBT;
	
	private final int PAY_REQUEST_CODE = 11; // 支付回来之后！
	private final int PAY_RESULT_CODE = 11; // 支付回来的时候！

	
	/*1 未支付 2已支付 3申请退款 4同意退款 5拒绝退款 6退款成功*/
	private final int PAYMENT_STATUS_INVALID=0;
	public final int PAYMENT_STATUS_UNPAYED=1;
	private final int PAYMENT_STATUS_PAYED=2;
	private final int PAYMENT_STATUS_REFUND_REQUEST=3;
	private final int PAYMENT_STATUS_REFUND_ACCEPT=4;
	private final int PAYMENT_STATUS_REFUND_REJECT=5;
	private final int PAYMENT_STATUS_REFUND_SUCCESS=6;
	private final int PAYMENT_STATUS_REFUND_FAIL=7;



	/*1未确认 2确认 3完成 4退货 5取消*/
	private final int ORDER_STATUS_INVALID=0;
	private final int ORDER_STATUS_UNCONFIRMED=1;
	private final int ORDER_STATUS_CONFIRMED=2;
	private final int ORDER_STATUS_FINISH=3;
	private final int ORDER_STATUS_RETURNED=4;
	private final int ORDER_STATUS_CANCELED=5;
	
	/*订单的配送状态1未配送 2已取货 3已发货 4已收货*/
	private final int SHIPPING_STATUS_INVALID=0;
	private final int SHIPPING_STATUS_UNSHIPPED=1;
	private final int SHIPPING_STATUS_PREPARING=2;
	private final int SHIPPING_STATUS_SHIPPED=3;
	private final int SHIPPING_STATUS_RECEIVED=4;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order must already be stored in the Session before this screen starts, because its
		// products are read on the next line.
		order = Session.getInstance().getCurrentOrder();
		products = this.order.getProducts();
		setContentView(R.layout.order_details_fragment);
		getActionBar().setTitle("订单详情");
        readed(this.order.getId());
        gopay_bt = (Button) findViewById(R.id.gopay_bt);
		cancel_order = (Button) findViewById(R.id.cancel_order);
		contact_bt = (Button) findViewById(R.id.contact_bt);
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		refund_bt = (Button) findViewById(R.id.refund_bt);
		downtime_tv = (TextView) findViewById(R.id.downtime_tv);
		downtime_ll = (LinearLayout) findViewById(R.id.downtime_ll);
		downtimeText = (TextView) findViewById(R.id.downtimeText);

		gopay_bt.setOnClickListener(this);
		cancel_order.setOnClickListener(this);
		confirm_bt.setOnClickListener(this);
		contact_bt.setOnClickListener(this);
		refund_bt.setOnClickListener(this);
		// The adapter is set before the items are added, so notifyDataSetChanged below is what
		// draws the product rows.
		MyAdapter mAdapter = new MyAdapter();
		ListView order_details_lv = (ListView) findViewById(R.id.order_details_lv);
		order_details_lv.setAdapter(mAdapter);

		for (OrderProduct product: products ) {
			mAdapter.addItem(product);
		}
		mAdapter.notifyDataSetChanged();
		
		// Picks the buttons to show. Unpaid orders get pay and cancel. Paid orders that are
		// shipped get contact, confirm and refund. Paid orders that are unshipped get contact and
		// refund. Every case except unpaid runs downTime.
		if (order.getPay_status() == this.PAYMENT_STATUS_UNPAYED) {
			
			//未付款
			gopay_bt.setVisibility(View.VISIBLE);
			cancel_order.setVisibility(View.VISIBLE);
			
		}else if (order.getShip_status() == SHIPPING_STATUS_SHIPPED && order.getPay_status() == this.PAYMENT_STATUS_PAYED) {
			
			contact_bt.setVisibility(View.VISIBLE);
			confirm_bt.setVisibility(View.VISIBLE);
			refund_bt.setVisibility(View.VISIBLE);
			refundStatus();
			downTime();
			
		}else if (order.getShip_status() == SHIPPING_STATUS_UNSHIPPED && order.getPay_status() == this.PAYMENT_STATUS_PAYED) {
			
			contact_bt.setVisibility(View.VISIBLE);
			refund_bt.setVisibility(View.VISIBLE);
			refundStatus();
			downTime();
			
		}else{
			
			downTime();
			
		}
		Order.getOrderInfo(order.getId(), new BctClientCallback());

	}

	/**
	 * Sends an order-info request for the given id and does nothing with the reply here.
	 */
	private void readed(int id){
		Order.getOrderInfo(id, new BctClientCallback());
	}
	
	




    /**
     * Greys out and disables the refund button once any refund state exists, so a second request
     * can't be made from this screen.
     */
    private void refundStatus(){
    	
    	int refund_status = order.getRefund_status();
    	if (refund_status != REFUND_STATUS_NONE) {
    		refund_bt.setEnabled(false);
    		refund_bt.setBackgroundColor(Color.LTGRAY);
		}
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// A refund screen that returns result 1 means a request was made. The local order is
    	// marked as requested so that the header row shows that state when it is next drawn.
    	if (REQUST_CODE_REFUND == requestCode && resultCode ==1) {
    		
    		refund_bt.setText("已申请");
    		refund_bt.setEnabled(false);
    		refund_bt.setBackgroundColor(Color.LTGRAY);
    		order.setRefund_status(REFUND_STATUS_REQUEST);
    		order.setRefund_status_name("申请退款");
			
		}else if (requestCode == PAY_REQUEST_CODE && resultCode == PAY_RESULT_CODE ) {
			
			gopay_bt.setEnabled(false);
			gopay_bt.setText("已支付");
			gopay_bt.setBackgroundColor(Color.LTGRAY);
		
		} else if (requestCode == 10 && resultCode == 11) {
			
			if (goCommentBT != null) {
				
				goCommentBT.setVisibility(View.GONE);
				
			}
			
		}
	}

	/**
	 * Formats a duration in milliseconds as HH:mm:ss in GMT, so the elapsed time reads like a
	 * clock. For example, 2,700,000 ms becomes 00:45:00. The value is correct only below 24 hours,
	 * and callers pass at most two hours.
	 */
	private void showFinishTime(long finishTime)
    {
    	SimpleDateFormat formatter= new SimpleDateFormat("HH:mm:ss");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    	String  time=formatter.format(finishTime);
		downtimeText.setText(time);
		downtime_tv.setText("已完成");

    }
    /**
     * The order times are in seconds and are multiplied by 1000 to get milliseconds. The window is
     * 7,200,000 ms, which is two hours after payment.
     */
    private void downTime(){
		long payTime = order.getPay_time() *1000L;
		long receivedTime = order.getShip_received_time() *1000L;
		long refundTime = order.getRefund_time() *1000L;
		long curTime = System.currentTimeMillis();
		long countTime = 7200000L;
		long residueTime = countTime -(curTime-payTime);
		long finishTime = receivedTime - payTime;
		long refundEndTime = refundTime - payTime;
		downtime_ll.setVisibility(View.VISIBLE);
		// A refund time within two hours of payment wins first, then the time of receipt. A
		// missing time such as 0 gives a negative difference and is skipped. Example: receipt 45
		// minutes after payment gives finishTime 2,700,000, so 00:45:00 is shown.
		if (refundEndTime <= countTime && refundEndTime >0) {
		    showFinishTime(refundEndTime);
		} else if (finishTime <= countTime && finishTime >0) {
		    showFinishTime(finishTime);
		} else if (residueTime < 2000L) {
			downtimeText.setVisibility(View.GONE);
			downtime_tv.setText("已完成");
		} else if(residueTime > countTime) {
			downtime_tv.setText("时间有误");
		} else {
			// Example: payment 30 minutes ago gives residueTime 7,200,000 − 1,800,000 = 5,400,000,
			// so the countdown starts at 01:30:00 and ticks once per second.
			countDownTimer = new CountDownTimer(residueTime,1000L) {

				@Override
				public void onTick(long l) {
					SimpleDateFormat formatter= new SimpleDateFormat("HH:mm:ss");
					formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
					String  time=formatter.format(l);
					downtime_tv.setText(time);

				}

				@Override
				public void onFinish() {
					downtime_tv.setText("已完成");
					this.cancel();
				}
			}.start();
		}

	}
    @Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.confirm_bt:
			
			// After receipt is confirmed, confirm and refund are both locked. A running countdown
			// is replaced by the time elapsed since payment, and then the praise dialog opens.
			Order.receivedOrder(order.getId(), new BctClientCallback() {
				
				@Override
				public void onSuccess(Object obj) {
					
					confirm_bt.setEnabled(false);
					confirm_bt.setBackgroundColor(Color.LTGRAY);
					refund_bt.setEnabled(false);
					refund_bt.setBackgroundColor(Color.LTGRAY);
					if (countDownTimer != null) {
						countDownTimer.cancel();
						long finish = System.currentTimeMillis() - (order.getPay_time() * 1000L);
						showFinishTime(finish);
					}
					showPriase();
					Toast.makeText(OrderDesActivity.this, "确认成功", Toast.LENGTH_SHORT).show();
					MainActivity.setHasOrder(true);
					
				}
				@Override
				public void onFailure(String message) {
					Toast.makeText(OrderDesActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
			
			break;
		// Closes the screen.
		case R.id.back_iv:
			finish();
			break;
		case R.id.refund_bt:
			Intent refundIt = new Intent(this, RefundCauseActivity.class);
			// RefundCauseActivity gets the order id, and its result comes back through
			// onActivityResult under REQUST_CODE_REFUND.
			refundIt.putExtra("id", this.order.getId());
			startActivityForResult(refundIt, REQUST_CODE_REFUND);
			break;
		case R.id.contact_bt:
			Intent intent = new Intent();  
	        //系统默认的action，用来打开默认的电话界面  
	        intent.setAction(Intent.ACTION_DIAL);  
	        //需要拨打的号  
	        intent.setData(Uri.parse("tel:" + this.order.getSender_telephone()));  
	        startActivity(intent);
			break;
		case R.id.cancel_order:
			cancelorder();
			break;
			// Passes the group serial number and id to the pay screen and closes this one, so the
			// details are read again from the Session on the next visit.
			case R.id.gopay_bt:
				//去付款
				Intent payIntent = new Intent(this,PayDetailsActivity.class);
				payIntent.putExtra("group_sn", this.order.getGroup_sn());
				payIntent.putExtra("group_id", this.order.getGroup_id());
				startActivity(payIntent);
				finish();
				break;
		default:
			break;
		}
		
	}
	
	/**
	 * Cancels by the order's group serial number. On success it shows a toast and closes the
	 * screen. On failure only the base callback runs, so no message is shown here.
	 */
	private void cancelorder()
	{
		if (this.order == null) {
			Toast.makeText(getApplicationContext(), "服务器忙", Toast.LENGTH_SHORT).show();
		}else {

			Order.cancelOrder(this.order.getGroup_sn() , new BctClientCallback(){
				
				@Override
				public void onStart() {
					super.onStart();
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
				}
				
				
				@Override
				public void onSuccess(Object obj) {
					super.onSuccess(obj);
					Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT).show();
					OrderDesActivity.this.finish();
				}
				@Override
				public void onFailure(String message) {
					super.onFailure(message);
				}
			});
		}
		
	}

	/**
	 * Row layout: index 0 is the header, 1..n are products (items.get(i - 1)), n+1 is the address
	 * and n+2 is the totals. For example, with 2 products getCount is 5 and rows 3 and 4 are
	 * address and totals.
	 */
	private class MyAdapter extends BaseAdapter{

		private List<OrderProduct> items = new ArrayList<OrderProduct>();

		public void addItem(OrderProduct item) {
			this.items.add(item);
		}

		/**
		 * Empties the list and refreshes at once. The three fixed rows stay, because getCount
		 * always adds 3.
		 */
		public void clean() {
			this.items.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.items.size() + 3;
		}

		@Override
		public OrderProduct getItem(int i) {
			return this.items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (i == 0) {
				view = View.inflate(OrderDesActivity.this, R.layout.order_details_item_top, null);
				TextView order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
				TextView order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
				TextView order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
				TextView payModel = (TextView)view.findViewById(R.id.payModel);
				TextView shop_name_tv = (TextView) view.findViewById(R.id.shop_name_tv);
				StringBuffer sb = new StringBuffer();
				sb.append(order.getPay_status_name());
				sb.append("  ");
				sb.append(order.getShip_status_name());
				// The refund state name is appended only when a refund exists, with two spaces
				// between the parts.
				if(order.getRefund_status() >REFUND_STATUS_NONE){
					sb.append("  ");
					sb.append(order.getRefund_status_name());
				}
				order_atatus_tv.setText(sb.toString());
				order_sn_tv.setText(order.getSn());
				order_time_tv.setText(order.getAdd_time_format());
				payModel.setText(order.getPay_name());
				// The shop name comes from the first product, because i is 0 in this branch.
				shop_name_tv.setText("店铺名称："+order.getProducts().get(i).getSupplier_name());			
			} else if (i == this.items.size() + 1) {
			
				view = View.inflate(OrderDesActivity.this, R.layout.order_details_item_bottom, null);
				TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
				TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);
				TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
				TextView sender_name_tv = (TextView) view.findViewById(R.id.sender_name_tv);
				TextView sender_phone_tv = (TextView) view.findViewById(R.id.sender_phone_tv);
				// Removes each occurrence of the fixed country text from the address before
				// showing it.
				String address = order.getAddress().replace("中国","");
				address_tv.setText(address);
				phone_tv.setText(order.getTelephone());
				name_tv.setText(order.getConsignee());
				
				// A shipping_id of 0 hides the sender name and phone. Their text is still filled
				// in.
				if (order.shipping_id == 0) {
					sender_name_tv.setVisibility(View.GONE);
					sender_phone_tv.setVisibility(View.GONE);
				}
				sender_name_tv.setText(order.getSender_name());
				sender_phone_tv.setText(order.getSender_telephone());
			
			}else if (i == this.items.size() + 2) {
				// Amounts are formatted with the device locale's currency format.
				NumberFormat currency = NumberFormat.getCurrencyInstance();

				view = View.inflate(OrderDesActivity.this, R.layout.order_details_item_totle, null);
				TextView products_total_tv = (TextView) view.findViewById(R.id.products_total_tv);
				TextView send_free_tv = (TextView) view.findViewById(R.id.send_free_tv);
				TextView total_tv = (TextView) view.findViewById(R.id.total_tv);
				
				products_total_tv.setText(currency.format(order.getProduct_amount()));
				send_free_tv.setText(currency.format(order.getShipping_fee()));
				total_tv.setText(currency.format(order.amount));
					
			} else {
				// Only product rows reuse a recycled view (one that holds a ViewHolder); the
				// header, address and totals rows inflate a new view every time.
				ViewHolder holder;
				if (view == null || !(view.getTag() instanceof ViewHolder)) {
					holder = new ViewHolder();
					view = View.inflate(OrderDesActivity.this, R.layout.order_details_item_conten, null);
					holder.product_name_tv = (TextView) view.findViewById(R.id.product_name_tv);
					holder.product_num_tv = (TextView) view.findViewById(R.id.product_num_tv);
					holder.product_price_tv = (TextView) view.findViewById(R.id.product_price_tv);
					holder.indent_img = (ImageView) view.findViewById(R.id.indent_img);
					holder.gocomment_bt = (Button) view.findViewById(R.id.gocomment_bt);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				//TODO: 这里写死了！！！！
				// Set on every bind: a recycled row may come from another product.
				holder.gocomment_bt.setVisibility(order.getShip_status_name().equals("收货确认") && items.get(i -1).getCommentsCount() == 0 ? View.VISIBLE : View.GONE);
				
				// Products start at row 1, so the list index is one less than the row.
				final OrderProduct item = items.get(i - 1);		
				
				holder.product_name_tv.setText(item.getName());
				holder.product_num_tv.setText(item.getQty()+"");
                holder.product_price_tv.setText(NumberFormat.getCurrencyInstance().format(item.getPrice()));
				// The image is loaded into the holder's view, so a recycled row receives the new
				// product's picture.
				ImageLoader.getInstance().displayImage(item.getThumbnail().getMedium(), holder.indent_img, Options.getListOptions());
				//评价跳转
				holder.gocomment_bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						// goCommentBT holds the tapped button; it is hidden when the comment returns.
						goCommentBT = (Button) clickedView;
						Intent intent = new Intent(OrderDesActivity.this,CommentActivity.class);
						intent.putExtra("order_id", order.getId());
						intent.putExtra("p_id", item.getId());
						startActivityForResult(intent,10);
					}
				});
			}
			return view;
		}

	}
	/**
	 * Asks the user to praise the delivery. The positive button sends the request, and the
	 * negative button only dismisses the dialog.
	 */
	private void showPriase()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("给订单点赞");
        builder.setMessage("给送货员点个赞把!我们会加油的!");
        builder.setPositiveButton("点赞", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                praise(order.getId(),dialog);
            }
        });
        builder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            }
        });
        builder.create().show();
    }
	/**
	 * Shows a progress dialog while the request runs. The praise dialog is dismissed only on
	 * success, so after a failure it stays open and the message is shown as a toast.
	 */
	private void praise(int order_id,final DialogInterface dialog){
		Order.praise(order_id,new BctClientCallback(){
		@Override
		public void onStart() {
			WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, OrderDesActivity.this);
		}

		@Override
		public void onFinish() {
			WizardAlertDialog.getInstance().closeProgressDialog();
		}

		@Override
		public void onSuccess(Object obj) {
			Toast.makeText(OrderDesActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}

		@Override
		public void onFailure(String message) {
			Toast.makeText(OrderDesActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	});}

	/**
	 * Holds a product row's views in the row's tag, so a recycled row skips the findViewById
	 * calls.
	 */
	private class ViewHolder {
		public TextView product_name_tv,product_price_tv,product_num_tv;
		public ImageView indent_img;
		public Button gocomment_bt;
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
