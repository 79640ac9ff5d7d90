/*
 * Shows a grid of products under the title passed in the intent, fetched near the location stored
 * in Session. The boolean extra saleChecked picks the request: true calls Product.getTodaySale,
 * while false or missing extras call Product.getProductNew. Each fetched product is appended to
 * MyAdapter, and tapping a cell opens ProductDesActivity with that product's id. Both requests
 * need a location in Session. Without one, no request is made and the grid stays empty.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.utils.ActivityContainer;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MoreProductActivity extends BaseActivity {

	private MyAdapter mAdapter;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity registers itself with ActivityContainer before building its view.
		ActivityContainer.getInstance().addActivity(this);
		setContentView(R.layout.more_product_activity);
		imageLoader = ImageLoader.getInstance();
		if (mAdapter == null) {
			mAdapter = new MyAdapter();
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String titleName = extras.getString("title");
			// The action bar title comes from the title extra; with no extras it is left as set
			// elsewhere.
			getActionBar().setTitle(titleName);
		}
		GridView gridView = (GridView) findViewById(R.id.more_grid);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Product p = mAdapter.getItem(position);
				Intent intent = new Intent(MoreProductActivity.this,
						ProductDesActivity.class);
				// Only the product id is passed on to ProductDesActivity.
				intent.putExtra("id", p.getId());
				startActivity(intent);
			}
		});
		// Missing extras count as false and fall through to new products.
		boolean isChecked = extras != null && extras.getBoolean("saleChecked");
		if (isChecked) {
			getMoreHot();
		} else {
			getMoreNew();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			MoreProductActivity.this.finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private class MyAdapter extends BaseAdapter {
		private List<Product> items = new ArrayList<Product>();

		/**
		 * Every addItem notifies the view, so a fetched list of n products triggers n refreshes.
		 */
		public void addItem(Product item) {
			items.add(item);
			notifyDataSetChanged();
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
		public Product getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MoreProductActivity.this,
						R.layout.recommend_grid_item, null);
			}
			// When items is non-empty, each cell gets its product's name, its price formatted by
			// CommonUtils.formatCurrency, and an image.
			if (items != null && items.size() > 0) {
				Product p = items.get(position);
				ImageView productImg = (ImageView) convertView
						.findViewById(R.id.recommend_iv);
				TextView product_name_tv = (TextView) convertView
						.findViewById(R.id.product_name_tv);
				TextView product_price_tv = (TextView) convertView
						.findViewById(R.id.product_price_tv);
				product_name_tv.setText(p.getName());

				product_price_tv.setText(CommonUtils.formatCurrency(p.getPrice()));

				// The shared ImageLoader fetches the image from the thumbnail's medium URL into
				// the cell's image view.
				imageLoader.displayImage(p.getThumbnail().getMedium(),
						productImg);
			}

			return convertView;
		}

	}

	private void getMoreHot() {
		AMapLocation aMapLocation = Session.getInstance().getaMapLocation();
		// A null location means no request, no progress dialog and no products.
		if (aMapLocation != null) {
			Product.getTodaySale(aMapLocation.getLatitude(),
					aMapLocation.getLongitude(), new BctClientCallback() {

						@Override
						public void onFailure(String error) {
							// Failure only defers to the base callback; nothing is shown here and
							// the grid keeps what it had.
							super.onFailure(error);
						}

						@Override
						public void onStart() {
							WizardAlertDialog.getInstance().showProgressDialog(
									R.string.app_name, MoreProductActivity.this);
						}

						@Override
						public void onFinish() {
							WizardAlertDialog.getInstance()
									.closeProgressDialog();
						}

						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(Object obj) {
							// Results are appended rather than replacing the list, so a second
							// call would add the products again.
							List<Product> items = (List<Product>) obj;
							for (Product item : items) {
								mAdapter.addItem(item);
							}
						}

					});
		}
	}

	private void getMoreNew() {
		AMapLocation aMapLocation = Session.getInstance().getaMapLocation();
		// Same flow as getMoreHot, but it asks Product.getProductNew for new products.
		if (aMapLocation != null) {
			Product.getProductNew(aMapLocation.getLatitude(),
					aMapLocation.getLongitude(), new BctClientCallback() {

						@Override
						public void onStart() {
							WizardAlertDialog.getInstance().showProgressDialog(
									R.string.app_name, MoreProductActivity.this);
						}

						@Override
						public void onFinish() {
							WizardAlertDialog.getInstance()
									.closeProgressDialog();
						}

						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(Object obj) {
							List<Product> items = (List<Product>) obj;
							for (Product item : items) {
								mAdapter.addItem(item);
							}
						}

						@Override
						public void onFailure(String error) {
							super.onFailure(error);
						}

					});
		}
	}

}
