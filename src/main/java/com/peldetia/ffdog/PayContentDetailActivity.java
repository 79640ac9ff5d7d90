/*
 * Loads an order by the id passed in the intent and, once the server replies, builds a read-only
 * detail page in the ll container. onCreate starts the request only when an id extra is present.
 * The callback shows a progress dialog while the request runs. On success it parses the JSON into
 * an Order and appends the header, the product rows and the consignee block. No action buttons are
 * wired, and the consignee block hides its sender rows and contact button.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.List;

import org.json.JSONObject;

public class PayContentDetailActivity extends BaseActivity{

	private Order order;//订单
	private LinearLayout ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("订单详情");
		setContentView(R.layout.activity_grad_detail);
		ll = (LinearLayout) findViewById(R.id.ll);
		// -1 is the default when the extra is missing; with no id nothing is loaded and the page
		// stays empty.
		int id = getIntent().getIntExtra("id", -1);
		if(id!=-1){
			getOrder(id);
		}
	}

	private void getOrder(int id) {
		Order.getOrderInfo(id, new BctClientCallback() {
			@Override
			public void onStart() {
				super.onStart();
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, PayContentDetailActivity.this);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				// The builders run only after order is assigned, since each of them reads it.
				order = new Order((JSONObject)obj);
				addTitle(ll);
				addProducts(ll);
				addConsignee(ll);
			}
			@Override
			public void onFailure(String message) {
				// On failure only the base callback runs, and the page stays empty.
				super.onFailure(message);
			}
		});
	}

	/**
	 * Joins the pay and ship status names, plus the refund name when refund status is above 0; the
	 * supplier name needs at least one product.
	 */
	private void addTitle(LinearLayout ll) {
		View view = View.inflate(this, R.layout.order_details_item_top, null);
		TextView order_atatus_tv = (TextView)view.findViewById(R.id.order_atatus_tv);
		TextView order_sn_tv = (TextView)view.findViewById(R.id.order_sn_tv);
		TextView order_time_tv = (TextView)view.findViewById(R.id.order_time_tv);
		TextView payModel = (TextView)view.findViewById(R.id.payModel);
		TextView shop_name_tv = (TextView)view.findViewById(R.id.shop_name_tv);

		StringBuffer sb = new StringBuffer();
		sb.append(order.getPay_status_name());
		sb.append("  ");
		sb.append(order.getShip_status_name());
		if(order.getRefund_status()>0){
			sb.append("  ");
			sb.append(order.getRefund_status_name());
		}

		order_atatus_tv.setText(sb.toString());
		order_sn_tv.setText(order.getSn());
		order_time_tv.setText(order.getAdd_time_format());
		payModel.setText(order.getPay_name());
		shop_name_tv.setText("店铺名称："+order.getProducts().get(0).getSupplier_name());
		ll.addView(view);

	}

	private void addProducts(LinearLayout ll) {
		List<OrderProduct> products = order.getProducts();
		int i=0;
		for (OrderProduct product : products) {
			View view = View.inflate(this, R.layout.order_details_item_conten, null);
			// Only the first product row keeps its detail block.
			if(i>0){
				view.findViewById(R.id.detail).setVisibility(View.GONE);
			}
			i++;
			TextView product_name_tv = (TextView)view.findViewById(R.id.product_name_tv);
			TextView product_num_tv = (TextView)view.findViewById(R.id.product_num_tv);
			TextView product_price_tv = (TextView)view.findViewById(R.id.product_price_tv);
			ImageView indent_img = (ImageView)view.findViewById(R.id.indent_img);
			product_name_tv.setText(product.getName());
			// Appending to an empty string makes setText receive text rather than a resource id.
			product_num_tv.setText(product.getQty()+"");
			product_price_tv.setText(NumberFormat.getCurrencyInstance().format(product.getPrice()));
			ImageLoader.getInstance().displayImage(product.getThumbnail().getMedium(), indent_img, Options.getListOptions());

			ll.addView(view);
		}

	}

	private void addConsignee(LinearLayout ll) {
		View view = View.inflate(this, R.layout.order_details_item_bottom, null);
		TextView address_tv = (TextView)view.findViewById(R.id.address_tv);
		TextView phone_tv = (TextView)view.findViewById(R.id.phone_tv);
		TextView name_tv = (TextView)view.findViewById(R.id.name_tv);
		TextView sender_name_tv = (TextView)view.findViewById(R.id.sender_name_tv);
		TextView sender_phone_tv = (TextView)view.findViewById(R.id.sender_phone_tv);
		// Removes every occurrence of the country name from the address text.
		String address = order.getAddress().replace("中国", "");
		address_tv.setText(address);
		phone_tv.setText(order.getTelephone());
		name_tv.setText(order.getConsignee());
		sender_name_tv.setText(order.getSender_name());
		sender_phone_tv.setText(order.getSender_telephone());
		ll.addView(view);

		// The sender rows, divider and contact button are hidden after the block is added, so no
		// sender details or dial action show.
		view.findViewById(R.id.sender_ll).setVisibility(View.GONE);
		view.findViewById(R.id.sender_phone_ll).setVisibility(View.GONE);
		view.findViewById(R.id.line).setVisibility(View.GONE);
		view.findViewById(R.id.contact_bt).setVisibility(View.GONE);

	}

	/**
	 * Fills the product total, uses sender_total as the fee and order_amount as the total, each
	 * formatted in the device locale's currency.
	 */
	private void addMoney(LinearLayout ll) {
		NumberFormat currency = NumberFormat.getCurrencyInstance();
		View view = View.inflate(this, R.layout.order_details_item_totle, null);
		TextView products_total_tv = (TextView)view.findViewById(R.id.products_total_tv);
		TextView send_free_tv = (TextView)view.findViewById(R.id.send_free_tv);
		TextView total_tv = (TextView)view.findViewById(R.id.total_tv);
		products_total_tv.setText(currency.format(order.getProduct_amount()));
		send_free_tv.setText(currency.format(order.getSender_total()));
		total_tv.setText(currency.format(order.getOrder_amount()));
		ll.addView(view);

	}

}
