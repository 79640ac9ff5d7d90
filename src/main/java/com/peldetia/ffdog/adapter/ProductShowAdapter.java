/*
 * Fills a grid of products from recommend_grid_item, with each cell showing the medium thumbnail,
 * the name and a price formatted by CommonUtils.formatCurrency. Cell views are recycled, with a
 * holder of their children kept as the view's tag. Unlike RecommendGridAdapter, it shows every
 * added product with no cap. addItem only appends, so callers must call notifyDataSetChanged
 * afterwards, while clean empties the list and refreshes.
 */
package com.peldetia.ffdog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.ffdog.R;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品展示的适配器
 */


	public class ProductShowAdapter extends BaseAdapter{
		private Context context;
		private List<Product>items=new ArrayList<Product>();
		/**
		 * A single ImageLoader instance is fetched once and shared by every cell.
		 */
		private ImageLoader imageLoader=ImageLoader.getInstance();
		

		public ProductShowAdapter(Context context){
			this.context=context;
			
		}
		
		public void addItem(Product item){
			items.add(item);
		}
		
		public void clean(){
			if (items!=null) {
				items.clear();
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Zero products means zero cells, since there is no placeholder.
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
			ViewHodler hodler=null;
			View view;
			// Views passed back here were created below with a holder tag, so the cast holds.
			if(convertView!=null){
				view=convertView;
				hodler =(ViewHodler) view.getTag();
			}else{
				// For a first-time cell, inflate it and look up its three children once.
				hodler = new ViewHodler();
				view = View.inflate(context, R.layout.recommend_grid_item, null);
				hodler.recommend_img=(ImageView) view.findViewById(R.id.recommend_iv);
				hodler.product_name_tv=(TextView) view.findViewById(R.id.product_name_tv);
				hodler.product_price_tv=(TextView) view.findViewById(R.id.product_price_tv);
				view.setTag(hodler);
			}
			Product p =items.get(position);
			String imgUrl = p.getThumbnail().getMedium();
			// The image loads asynchronously into the cached ImageView using the common list
			// options.
			imageLoader.displayImage(imgUrl, hodler.recommend_img, Options.getListOptions());
			hodler.product_name_tv.setText(p.getName());
			hodler.product_price_tv.setText(CommonUtils.formatCurrency(p.getPrice()));
			
			return view;
		}
		
		/**
		 * Holds the three child views of one cell, looked up once at inflate time.
		 */
		public class ViewHodler{
			ImageView recommend_img;
			TextView product_name_tv;
			TextView product_price_tv;
		}

}
