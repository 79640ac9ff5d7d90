/*
 * Shows a grid of products, loaded in one of three modes that onCreate picks from the launching
 * Intent: a paged keyword search, the current coupon list, or the products of one category. Each
 * loader reads the device location stored in Session and sends no request when it is absent. Each
 * loader appends its results to the shared adapter and then refreshes the grid, so items
 * accumulate. Only search mode pages, through a scroll listener, with page and pageCount tracking
 * progress. Tapping an item opens ProductDesActivity with that product's id.
 */
package com.peldetia.ffdog;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.adapter.ProductShowAdapter;
import com.peldetia.ffdog.sdk.Product;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowProduct extends BaseActivity {

	/**
	 * Filled by all three loaders and read by the click listener, which treats the grid position
	 * as the adapter index.
	 */
	private ProductShowAdapter mAdapter;
	private GridView product_gv;
	/**
	 * A non-empty keyword selects search mode; category_id stays a string until getProductInfo
	 * parses it as an int.
	 */
	private String keyword=null,category_id;
	/**
	 * page is the page last requested, starting at 1; pageCount comes from each search reply and
	 * is 0 before the first one, so no further page is asked for until a reply arrives.
	 */
	private int page=1,pageCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_product_activity);
		Intent intent=getIntent();
		String categoryName = null;
		String couponTitle = null;
		if(intent!=null){
			 keyword=intent.getStringExtra("keyword");
			 couponTitle=intent.getStringExtra("title");
			 category_id=intent.getStringExtra("category_id");
			 categoryName = intent.getStringExtra("categoryName");
		}
		product_gv=(GridView) findViewById(R.id.product_gv);
		mAdapter=new ProductShowAdapter(this);
		product_gv.setAdapter(mAdapter);
		product_gv.setOnItemClickListener(new MyItemOnClicklis());
		ActionBar actionBar = getActionBar();
		// Precedence: a non-empty keyword beats a title, which beats a category id; with none of
		// them the grid stays empty. Only search mode gets the scroll listener, so coupon and
		// category lists load once.
		if(keyword!=null&&!keyword.equals("")){
			search(page);
			setScrollListener();
		}else if(couponTitle!=null&&!couponTitle.equals("")){
			getTodayCoupon();
			// Search mode keeps the default action bar title; only these two modes replace it.
			actionBar.setTitle(couponTitle);
		}else if(category_id !=null){
			getProductInfo();
			actionBar.setTitle(categoryName);
		}
	}
	/*
	 * 绑定滚动监听事件
	 */
	private void setScrollListener(){
		product_gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItem;
 
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// lastItem equals the adapter count only when the final item is on screen, e.g.
				// first visible 10 plus 8 visible gives 18 with 18 items loaded; waiting for
				// SCROLL_STATE_IDLE sends one request per stop instead of one per scroll frame.
				if (lastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
					// With pageCount 3, pages 2 and 3 are fetched on later stops, then nothing
					// more; the pre-increment makes page name the page in flight.
					if(page<pageCount)
						search(++page);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}
	/*
	 * 获取最新优惠商品信息
	 */
	public void getTodayCoupon(){
		AMapLocation aMapLocation=Session.getInstance().getaMapLocation();
		if(aMapLocation!=null){
			Product.getTodayCoupon(aMapLocation.getLatitude(), aMapLocation.getLongitude(), new BctClientCallback() {
    			@Override
    			public void onStart() {
    				// The progress dialog opened here is closed in onFinish, the same pairing used
    				// by every loader.
    				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShowProduct.this);
    			}

    			@Override
    			public void onFinish() {
    				WizardAlertDialog.getInstance().closeProgressDialog();
    			}

    			@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object obj) {
    				List<Product> products = (List<Product>) obj;
    				// An empty list only shows a toast and leaves the adapter untouched.
    				if(products.size()==0){
    					Toast.makeText(ShowProduct.this, "\u6ca1\u6709\u641c\u7d22\u5230\u76f8\u5173\u4ea7\u54c1", Toast.LENGTH_SHORT).show();
    				}else{
    					for(Product pro : products){
    						mAdapter.addItem(pro);
    					}
    					mAdapter.notifyDataSetChanged();				
    				}
    			}
    			@Override
    			public void onFailure(String error) {
    			// Failure is left to the default handling in BctClientCallback, unlike the other
    			// loaders, which show a toast.
    			super.onFailure(error);
    			}
    		});
		}
	}

	/*
	 * 获取分类下的商品列表
	 */
	private void getProductInfo() {
		AMapLocation aMapLocation=Session.getInstance().getaMapLocation();
		if(aMapLocation!=null){
			// A category_id that is not a decimal integer makes Integer.parseInt throw before any
			// request is made.
			Product.findByCategoryID(aMapLocation.getLatitude(), aMapLocation.getLongitude(),Integer.parseInt(category_id), new BctClientCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object obj) {
					// No empty-result toast here; an empty list just refreshes an unchanged grid.
					List<Product> products = (List<Product>) obj;
					for(Product pro : products){
						mAdapter.addItem(pro);
					}
					mAdapter.notifyDataSetChanged();
				}
				@Override
				public void onStart() {
					WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShowProduct.this);
				}
				@Override
				public void onFinish() {
					WizardAlertDialog.getInstance().closeProgressDialog();
				}
				@Override
				public void onFailure(String error) {
					// The error text from the callback is shown to the user as is.
					Toast.makeText(ShowProduct.this, error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/*
	 * 商品点击事件监听
	 */
	private class MyItemOnClicklis implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Product p = mAdapter.getItem(position);
			Intent intent=new Intent(ShowProduct.this, ProductDesActivity.class);
			intent.putExtra("id", p.getId());
			startActivity(intent);
		}
	}
	/*
	 * 搜索商品信息
	 */
	private void search(int page){
		// With no location in Session, no request is made, as in the other loaders. The
		// coordinates are sent as a single "latitude,longitude" string, while the other loaders
		// pass them as two numbers.
		if(Session.getInstance().getaMapLocation()==null)
			return;
		// With latitude 31.2 and longitude 121.5 the string becomes "31.2,121.5".
		StringBuffer coordinate=new StringBuffer();
		coordinate.append(Session.getInstance().getaMapLocation().getLatitude());
		coordinate.append(",");
		coordinate.append(Session.getInstance().getaMapLocation().getLongitude());
		Product.searchProduct(keyword, coordinate.toString(), page, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShowProduct.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				JSONArray dataArray;

				JSONObject response=(JSONObject) obj;
				// The reply carries a "data" array of product objects and a "pages" object holding
				// pageCount.
				dataArray=JSONHelper.getJSONArray(response, "data");
				// An empty page shows a toast and leaves pageCount as it was, so paging stops at
				// the old limit.
				if(dataArray.length()<1){
					Toast.makeText(ShowProduct.this, "\u672a\u641c\u7d22\u5230\u76f8\u5173\u4ea7\u54c1", Toast.LENGTH_LONG).show();
				}else{
					for(int i=0;i<dataArray.length();i++){
						Product p=new Product(JSONHelper.getJSONObject(dataArray, i));
						mAdapter.addItem(p);
					}
					JSONObject pages = JSONHelper.getJSONObject(response, "pages");
					try {
						// If "pageCount" is missing, the exception is printed and the previous
						// value is kept.
						pageCount=pages.getInt("pageCount");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onFailure(String error) {
				// The failed page is asked for again on the next scroll.
				ShowProduct.this.page = page - 1;
				Toast.makeText(ShowProduct.this, "\u641c\u7d22\u5546\u54c1\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
