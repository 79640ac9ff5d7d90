/*
 * Displays the refund details of an order passed as the serializable "order" extra and lets the
 * user refuse or agree to the refund. onCreate reads the order before findview and init. init
 * appends four sections to one LinearLayout in a fixed order: the status header, one row per
 * product, the consignee and sender, and the money totals. Refuse sends DELETE and agree sends PUT
 * to the order's refund endpoint. Either one closes the screen on success and shows the error in a
 * toast otherwise.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClient;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.utils.Options;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ReFundDetailAcitity extends BaseActivity implements View.OnClickListener {
	private LinearLayout ll;
	private Button refuse, agree;
	
	/**
	 * Must be non-null before init runs, since every add method reads it.
	 */
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refunddetail);
		// The order has to be read before init, which builds every section from it.
		order = (Order) getIntent().getSerializableExtra("order");
		findview();
		init();
	}

	private void findview() {
		ll = (LinearLayout) findViewById(R.id.ll);
		refuse = (Button) findViewById(R.id.refuse);
		agree = (Button) findViewById(R.id.agree);
		refuse.setOnClickListener(this);
		agree.setOnClickListener(this);
	}

	private void init() {
		// The call order sets the on-screen order, because each section is appended to ll.
		addTitle(ll);
		addProducts(ll);
		addConsignee(ll);
		addMoney(ll);
	}

	private void addTitle(LinearLayout ll) {
		View view = View.inflate(this, R.layout.order_details_item_top, null);
		TextView order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
		TextView order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
		TextView order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
		TextView payModel = (TextView) view.findViewById(R.id.payModel);
		TextView shop_name_tv = (TextView) view.findViewById(R.id.shop_name_tv);

		// The status line joins pay status and ship status with two spaces; the refund status name
		// is added only when the refund status is above 0, giving "<pay>  <ship>  <refund>".
		StringBuffer sb = new StringBuffer();
		sb.append(order.getPay_status_name());
		sb.append("  ");
		sb.append(order.getShip_status_name());
		if (order.getRefund_status() > 0) {
			sb.append("  ");
			sb.append(order.getRefund_status_name());
		}
		order_atatus_tv.setText(sb.toString());
		order_sn_tv.setText(order.getSn());
		order_time_tv.setText(order.getAdd_time_format());
		payModel.setText(order.getPay_name());
		// The shop name comes from the first product, so the order needs at least one product or
		// get(0) throws IndexOutOfBoundsException.
		shop_name_tv.setText("店铺名称：" + order.getProducts().get(0).getSupplier_name());

		ll.addView(view);

	}

	private void addProducts(LinearLayout ll) {

		List<OrderProduct> products = order.getProducts();

		// One inflated row per product, appended in list order after the header.
		for (OrderProduct product : products) {

			View view = View.inflate(this, R.layout.order_details_item_conten, null);
			TextView product_name_tv = (TextView) view.findViewById(R.id.product_name_tv);
			TextView product_num_tv = (TextView) view.findViewById(R.id.product_num_tv);
			TextView product_price_tv = (TextView) view.findViewById(R.id.product_price_tv);
			ImageView indent_img = (ImageView) view.findViewById(R.id.indent_img);
			product_name_tv.setText(product.getName());
			// Concatenation turns the quantity into text for setText.
			product_num_tv.setText(product.getQty() + "");
			// The price is formatted as currency in the device's default locale.
			product_price_tv.setText(NumberFormat.getCurrencyInstance().format(product.getPrice()));
			// The thumbnail loads asynchronously into the row's image view with the shared list
			// display options.
			ImageLoader.getInstance().displayImage(product.getThumbnail().getMedium(), indent_img,
					Options.getListOptions());

			ll.addView(view);
		}
	}

	private void addConsignee(LinearLayout ll) {
		View view = View.inflate(this, R.layout.order_details_item_bottom, null);
		TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
		TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);
		TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
		TextView sender_name_tv = (TextView) view.findViewById(R.id.sender_name_tv);
		TextView sender_phone_tv = (TextView) view.findViewById(R.id.sender_phone_tv);
		// Every occurrence of the country name 中国 is removed from the address before it is shown.
		String address = order.getAddress().replace("中国", "");
		address_tv.setText(address);
		phone_tv.setText(order.getTelephone());
		name_tv.setText(order.getConsignee());
		sender_name_tv.setText(order.getSender_name());
		sender_phone_tv.setText(order.getSender_telephone());

		ll.addView(view);
	}

	private void addMoney(LinearLayout ll) {
		// One default-locale currency formatter is reused for the three amounts.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		View view = View.inflate(this, R.layout.order_details_item_totle, null);
		TextView products_total_tv = (TextView) view.findViewById(R.id.products_total_tv);
		TextView send_free_tv = (TextView) view.findViewById(R.id.send_free_tv);
		TextView total_tv = (TextView) view.findViewById(R.id.total_tv);
		products_total_tv.setText(format.format(order.getProduct_amount()));
		send_free_tv.setText(format.format(order.getShipping_fee()));
		total_tv.setText(format.format(order.amount));
		ll.addView(view);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refuse:
			refuse(order.getId());
			break;
		case R.id.agree:
			agree(order.getId());
			break;
		default:
			break;
		}
	}

	private void refuse(int id) {
		// DELETE on the order's refund path; a successful response finishes the screen, and the
		// response body is not read.
		BctClient.DELETE("/rest/sale/order/" + id + "/refund", new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Toast.makeText(ReFundDetailAcitity.this, responseString, Toast.LENGTH_SHORT).show();
			}

			// For a JSON error, the toast shows the error body if there is one, otherwise the
			// throwable's text.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ReFundDetailAcitity.this, String.valueOf(errorResponse != null ? errorResponse : throwable), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});

	}

	private void agree(int id) {
		RequestParams mParams = new RequestParams();
		// The PUT carries an "analog" parameter set to true along with the order's refund path.
		mParams.put("analog", true);
		BctClient.PUT("/rest/sale/order/" + id + "/refund", mParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				// Success closes the screen without reading the response.
				finish();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Toast.makeText(ReFundDetailAcitity.this, responseString, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ReFundDetailAcitity.this, String.valueOf(errorResponse != null ? errorResponse : throwable), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});

	}
}
