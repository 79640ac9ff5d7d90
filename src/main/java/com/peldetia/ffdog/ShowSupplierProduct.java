/*
 * Lists one supplier's products that match a keyword, as a paged grid. onCreate reads the keyword,
 * supplier id and title from the Intent, and only a non-empty keyword starts the first search and
 * installs the scroll listener. Each reply is appended to the adapter, and page and pageCount
 * decide whether stopping at the end of the grid asks for the next page. No device location is
 * used here. Tapping an item opens ProductDesActivity with that product's id.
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

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.adapter.ProductShowAdapter;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.sdk.Supplier;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowSupplierProduct extends BaseActivity {

	private ProductShowAdapter mAdapter;
	private GridView product_gv;
	private String keyword=null;
	/**
	 * supplierId is 0 when the Intent has no "supplier_id" extra.
	 */
	private int page=1,pageCount,supplierId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_product_activity);
		Intent intent=getIntent();
		if(intent!=null){
			 keyword=intent.getStringExtra("keyword");
			 supplierId=intent.getIntExtra("supplier_id", 0);
			 // The title is set only when an Intent exists; a missing "title" extra passes null to
			 // setTitle.
			 ActionBar actionBar = getActionBar();
			 actionBar.setTitle(intent.getStringExtra("title"));
		}
		
		product_gv=(GridView) findViewById(R.id.product_gv);
		mAdapter=new ProductShowAdapter(this);
		product_gv.setAdapter(mAdapter);
		product_gv.setOnItemClickListener(new MyItemOnClicklis());
		// Without a keyword no request is made and the grid stays empty.
		if(keyword!=null&&!keyword.equals("")){
			search(keyword,supplierId,page);
			setScrollListener();
		}
	}

	private void setScrollListener(){
		product_gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItem;
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// The last item must be visible and scrolling must have stopped, and a later page
				// must exist; page is increased before the call so it names the page in flight.
				if (lastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
					if(page<pageCount)
					search(keyword,supplierId,++page);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}
	
	private class MyItemOnClicklis implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Product p = mAdapter.getItem(position);
			Intent intent=new Intent(ShowSupplierProduct.this, ProductDesActivity.class);
			intent.putExtra("id", p.getId());
			startActivity(intent);
		}
	}
	
	/**
	 * The keyword and page parameters shadow the fields of the same name, which is why onFailure
	 * writes the page field through ShowSupplierProduct.this.
	 */
	private void search(String keyword,int supplier_id,int page){
		Supplier.searchProduct(keyword,supplier_id,page, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShowSupplierProduct.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				JSONArray dataArray;

				JSONObject response=(JSONObject) obj;
				dataArray=JSONHelper.getJSONArray(response, "data");
				// An empty reply only shows a toast; pageCount keeps its earlier value.
				if(dataArray.length()<1){
					Toast.makeText(ShowSupplierProduct.this, "\u672a\u641c\u7d22\u5230\u76f8\u5173\u4ea7\u54c1", Toast.LENGTH_LONG).show();
				}else{
					for(int i=0;i<dataArray.length();i++){
						Product p=new Product(JSONHelper.getJSONObject(dataArray, i));
						mAdapter.addItem(p);
					}
					JSONObject pages = JSONHelper.getJSONObject(response, "pages");
					try {
						// pageCount is refreshed from every non-empty reply; if the key is absent
						// the exception is printed and the old count stays.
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
				ShowSupplierProduct.this.page = page - 1;
				Toast.makeText(ShowSupplierProduct.this, "\u641c\u7d22\u5546\u54c1\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
