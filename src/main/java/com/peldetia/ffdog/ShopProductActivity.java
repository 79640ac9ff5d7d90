/*
 * Shows a supplier's products in a grid and opens ProductDesActivity with a product's id when its
 * cell is tapped. The products are fetched once in onCreate through ShopcartProduct.getSupProduct
 * with the supplier id from the launching intent. The fetch callback appends each result to the
 * adapter, which redraws after every append and binds name, formatted price and medium thumbnail
 * to each cell.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.sdk.ShopcartProduct;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopProductActivity extends BaseActivity {
	private MyAdapter mAdapter;
	private ImageLoader imageLoader;
	private int supplier_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_product_activity);
        imageLoader = ImageLoader.getInstance();
        // A newly created activity always has a null field here, so a new adapter is made in each
        // onCreate.
        if(mAdapter == null){
			mAdapter = new MyAdapter();
		}
        Bundle bundle = getIntent().getExtras();
        if(null != bundle){
            String titleName = bundle.getString("title");
            getActionBar().setTitle(titleName);
            // getInt gives 0 when the key is missing.
            supplier_id = bundle.getInt("supplier_id");
        }
        GridView more_grid = (GridView) findViewById(R.id.more_grid);
        more_grid.setAdapter(mAdapter);
        more_grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Product p = mAdapter.getItem(position);
				Intent intent = new Intent(ShopProductActivity.this,
						ProductDesActivity.class);
				intent.putExtra("id", p.getId());
				startActivity(intent);
			}});
        // Called after the grid has its adapter, so fetched items show as they are appended.
        getShopProduct(supplier_id);
    }
    
    private void getShopProduct(int id){
    	ShopcartProduct.getSupProduct(id, new BctClientCallback() {
			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShopProductActivity.this);
			}

			@Override
			public void onSuccess(Object obj) {
				// The cast expects the callback to deliver a List of Product.
				@SuppressWarnings("unchecked")
				List<Product> items = (List<Product>) obj;
				// Results are appended, not swapped in, and each addItem notifies, so n results
				// request n redraws.
				for (Product item : items) {
					mAdapter.addItem(item);
				}
			}

			@Override
			public void onFailure(String message) {
				// Failure handling is left to the base callback.
				super.onFailure(message);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
				
			}
		});
    }


	private class MyAdapter extends BaseAdapter {
		private List<Product> items = new ArrayList<Product>();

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
		public Product getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the position; the click handler looks the product up with
			// getItem(position) rather than using this id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View
						.inflate(ShopProductActivity.this, R.layout.recommend_grid_item, null);
			}
			// Binds the cell only when the list has items; otherwise the view is returned as
			// inflated.
			if (items != null && items.size() > 0) {
				Product p = items.get(i);
				ImageView productImg = (ImageView) view
						.findViewById(R.id.recommend_iv);
				TextView product_name_tv = (TextView) view
						.findViewById(R.id.product_name_tv);
				TextView product_price_tv = (TextView) view
						.findViewById(R.id.product_price_tv);
				product_name_tv.setText(p.getName());
				product_price_tv.setText(CommonUtils.formatCurrency(p.getPrice()));
				// Grid cells use the medium thumbnail with the shared list display options.
				imageLoader.displayImage(p.getThumbnail().getMedium(), productImg,
						Options.getListOptions());
			}
			return view;
		}
	}
}
