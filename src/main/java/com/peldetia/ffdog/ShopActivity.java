/*
 * Shows one supplier's shop: a category list, the products of the selected category, a search box,
 * a hot button and a running total of items added to the cart. The supplier id and title come from
 * the launching intent; onCreate starts the category request and the all-products request. Picking
 * category row 0 reloads all products, and any other row loads that category's products into the
 * same adapter. A product's buy button adds one unit through Shopcart.addCart, stores the returned
 * cart in Session and adds the price to total. The pay button broadcasts an action and closes the
 * screen.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.sdk.ShopcartProduct;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品界面
 * 
 */
public class ShopActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Title from the intent extras; it is forwarded to the search screen along with the keyword.
     */
    private String title;
    /**
     * Supplier from the intent extras; it stays 0 when the intent has no extras and is used for
     * every fetch, the search intent and the hot screen.
     */
    private int supplier_id;
    private Button goPayBt;
    /**
     * Category row drawn as selected; it starts at 0 so the first row is highlighted before any
     * tap.
     */
    private int selectedPosition = 0;
    private ListView categoryLv;
    private ListView product_lv;
    private Button hot_bt;
	private CategoryAdapter titleAdapter;
	private ProductAdapter productAdapter;
	private TextView totalTv;
	/**
	 * Sum of prices of products added from this screen since it was created; it starts at 0
	 * whatever the cart already holds, e.g. two adds of a 12.5 product make 25.0.
	 */
	private float total;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        init();
        // A hot count of 0, which is also the value when the extra is missing, shows the plain
        // label; 5 shows the label with "(5)".
        int hot = getIntent().getIntExtra("hot", 0);
        if(hot == 0){
        	hot_bt.setText("热度");
        }else{
        	hot_bt.setText("热度("+hot+")");
        }
        // The two requests run independently; the initial product list does not wait for the
        // categories.
        getCategory(supplier_id);
        getAllProduct(supplier_id);
    }
    
    private void init() {
    	// Final so the listener below can read the keyword and clear the box.
    	final EditText searchEt = (EditText) findViewById(R.id.search);
		searchEt.setOnFocusChangeListener(ViewUtils.mOnFocusChangeListener);
		// 搜索
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Acts on the keyboard's search action (no event) and on an Enter key's press,
				// not its release. Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH){
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						Intent intent = new Intent(ShopActivity.this , 
								ShowSupplierProduct.class);
						// The search screen receives the keyword, title and supplier id; the box
						// is cleared before that screen starts.
						intent.putExtra("keyword", searchEt.getText().toString());
						intent.putExtra("title", title);
						intent.putExtra("supplier_id", supplier_id);
						searchEt.setText("");
						ShopActivity.this.startActivity(intent);
					} 
				}
				return false;
			}
		});
    	totalTv = (TextView) findViewById(R.id.total_tv);
    	goPayBt = (Button) findViewById(R.id.goPay_bt);
    	goPayBt.setOnClickListener(this);
    	hot_bt = (Button) this.findViewById(R.id.hot_bt);
    	hot_bt.setOnClickListener(this);
    	
    	// The list views are looked up only inside this branch, while the adapters below are set
    	// on them unconditionally, so the launching intent is expected to carry extras.
    	Bundle bundle = getIntent().getExtras();
        if(null != bundle){
            title = bundle.getString("title");
            supplier_id = bundle.getInt("supplier_id");
            getActionBar().setTitle(title);
            categoryLv = (ListView) findViewById(R.id.category_lv);
            product_lv = (ListView) findViewById(R.id.product_lv);
        }
		titleAdapter = new CategoryAdapter();
	    categoryLv.setAdapter(titleAdapter);
        categoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position,
	    			long id) {
	    		// Set before reloading so the redraw below moves the highlight to the tapped row.
	    		selectedPosition = position;
	    		// Row 0 stands for all products, so its category id is never used; other rows
	    		// fetch by their own category id.
	    		if(position == 0){
	    			getAllProduct(supplier_id);
	    		}else{
	    			getCategoryProduct(supplier_id, titleAdapter.getItem(position).getCategory_id());
				}
	    		titleAdapter.notifyDataSetChanged();
	    	}
		});
        productAdapter = new ProductAdapter();
        product_lv.setAdapter(productAdapter);
	}
    
    // 添加购物车请求
    private void buyProduct(int pid,int quantity,final ShopcartProduct product){
    	// On success the returned Shopcart replaces the one in Session and the total grows by this
    	// product's price; a failure shows the server message.
    	Shopcart.addCart(pid , quantity, new BctClientCallback() {
			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShopActivity.this);
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(ShopActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				Session.getInstance().setShopcart((Shopcart) obj);
				// The price comes from the product handed to buyProduct, and with quantity 1 it is
				// added once per successful add.
				total +=product.getPrice();
				totalTv.setText(CommonUtils.formatCurrency(total));
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(ShopActivity.this, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
		});
    }
    
    // 获取所有商品列表
    private void getAllProduct(int id){
    	ShopcartProduct.getSupProduct(id, new BctClientCallback() {
			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShopActivity.this);
			}

			@Override
			public void onSuccess(Object obj) {
				// setData replaces the whole product list, so category and all-products results
				// never mix.
				productAdapter.setData((List<ShopcartProduct>) obj);
				
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(ShopActivity.this, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
				
			}
		});
    }
    
    /**
     * 获取分类信息列表
     */
    private void getCategory(int id){
    	// Unlike the product fetches, this request shows no progress dialog; failures are logged
    	// and shown as a toast.
    	ShopcartProduct.getCategory(id, new BctClientCallback() {
			
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object obj) {
				titleAdapter.setData((List<ShopcartProduct>)obj);
			}

			@Override
			public void onFailure(String message) {
				Log.e("categoryTitle", message);
				Toast.makeText(ShopActivity.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
			}
		});
    }
    
    
    /**
     * 分类名称表格
     */
    private class CategoryAdapter extends BaseAdapter{
    	List<ShopcartProduct> data = new ArrayList<ShopcartProduct>();

    	public void setData(List<ShopcartProduct> data){
    		// Keeps the given list object itself and redraws.
    		this.data = data;
    		notifyDataSetChanged();
    	}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ShopcartProduct getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Without a holder, the title view is looked up again on every bind, for new and
			// recycled rows alike.
			TextView titleTv = null;
			View view = convertView;
			if(view==null){
				view = View.inflate(ShopActivity.this, R.layout.list_item_category, null);
				titleTv = (TextView) view.findViewById(R.id.titleTv);
			}
			else{
				titleTv = (TextView) view.findViewById(R.id.titleTv);
			}
			titleTv.setText(data.get(position).getName());
			// Both branches set the selected state, so a recycled row does not keep a highlight
			// from another position.
			if(selectedPosition == position)
				titleTv.setSelected(true);
			else
				titleTv.setSelected(false); 
			return view;
		}
    }
    /**
     * 分类产品信息
     */
	private void getCategoryProduct(final int supplierId ,final int categoryId){
	    	// Result handling matches getAllProduct: the product list is replaced, and the dialog
	    	// closes in onFinish.
	    	ShopcartProduct.getCategoryProduct(supplierId, categoryId, new BctClientCallback() {
				
				@Override
				public void onStart() {
					WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ShopActivity.this);
				}

				@Override
				public void onSuccess(Object obj) {
					productAdapter.setData((List<ShopcartProduct>) obj);
				}

				@Override
				public void onFailure(String message) {
					Log.e("categoryproduct",message);
					Toast.makeText(ShopActivity.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					WizardAlertDialog.getInstance().closeProgressDialog();
				}
			});
	    }
	
    /**
     * Subviews of a product row, stored as the row's tag.
     */
    private class ViewHolder{
		ImageView iconIv;
		TextView nameTv;
		TextView priceTv;
		Button buyBt;
	}	
    // 产品信息表格
    private class ProductAdapter extends BaseAdapter{
    	
    	List<ShopcartProduct> data = new ArrayList<ShopcartProduct>();

    	public void setData(List<ShopcartProduct> data){
    		this.data = data;
    		notifyDataSetChanged();
    	}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ShopcartProduct getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;
			if(view == null){
				holder = new ViewHolder();
				view = View.inflate(ShopActivity.this, R.layout.list_item_shop_product, null);
				holder.iconIv = (ImageView) view.findViewById(R.id.icon_iv);
				holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
				holder.priceTv = (TextView) view.findViewById(R.id.price_tv);
				holder.buyBt = (Button) view.findViewById(R.id.buy_btn);
				view.setTag(holder);
			}
			// Read back from the tag on every bind, including a freshly inflated row whose tag was
			// just set.
			holder = (ViewHolder) view.getTag();
			ImageLoader.getInstance().displayImage(data.get(position).getThumbnail().getSmall(), holder.iconIv);
			holder.priceTv.setText(CommonUtils.formatCurrency(data.get(position).getPrice()));
			holder.nameTv.setText(data.get(position).getName());
			// Listeners are set again on each bind so a recycled row acts on the product now at
			// this position.
			holder.buyBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Adds one unit of this product; the item is passed so its price can be added
					// to the total on success.
					buyProduct(data.get(position).getProduct_id(), 1 ,data.get(position));
				}
			});
			holder.iconIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShopActivity.this,
							ProductDesActivity.class);
					// The product detail screen receives the product_id under the "id" key.
					intent.putExtra("id", data.get(position).getProduct_id());
					startActivity(intent);
				}});
			return view;
		}}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goPay_bt:
			Intent intent = new Intent();
			// Sends the broadcast action, then finishes this screen; the running total is not
			// passed along.
			intent.setAction("com.ffdog.goshopcart");
			sendBroadcast(intent);
			finish();
			break;
		case R.id.hot_bt:
			Intent it = new Intent(this, HotActivity.class);
			// The supplier id is sent to the hot screen under the "group_id" key.
			it.putExtra("group_id", this.supplier_id);
			startActivity(it);
			break;

		default:
			break;
		}
	}
    
}
