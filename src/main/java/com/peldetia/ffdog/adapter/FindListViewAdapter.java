/*
 * Backs a list of suppliers, inflating find_listview_item for each new row and keeping its child
 * views in a holder stored as the view's tag. Each row shows the supplier's small thumbnail
 * through the shared ImageLoader, along with the name, address, a formatted distance and a heat
 * count. addItem only appends and does not refresh, so callers must call notifyDataSetChanged
 * after adding. clean empties the list and refreshes at once.
 */
package com.peldetia.ffdog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.ffdog.R;
import com.peldetia.ffdog.sdk.Supplier;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表的适配器
 */

public class FindListViewAdapter extends BaseAdapter{
	private List<Supplier>items=new ArrayList<Supplier>();
	private Context context;
	/**
	 * Formats kilometre distances with exactly one decimal place.
	 */
	private final DecimalFormat df;
	public FindListViewAdapter(Context context){
		this.context=context;
		df=new DecimalFormat("0.0");
	}

	
	public void addItem(Supplier s){
		items.add(s);
	}

	public void clean(){
		items.clear();
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		// With no suppliers there are no rows, and no placeholder is shown.
		return items.size();
	}

	@Override
	public Supplier getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view= null;
		ListViewHodler hodler = null;
		// For a fresh row, inflate it and look up the children once, so a recycled row can skip
		// findViewById.
		if(convertView==null){
			view=View.inflate(context, R.layout.find_listview_item, null);
			hodler= new ListViewHodler();
			hodler.commodity_iv=(ImageView) view.findViewById(R.id.commodity_iv);
			hodler.star_iv=(ImageView) view.findViewById(R.id.star_iv);
			hodler.store_name_tv=(TextView) view.findViewById(R.id.store_name_tv);
			hodler.evaluate_tv=(TextView) view.findViewById(R.id.evaluate_tv);
			hodler.place_tv=(TextView) view.findViewById(R.id.place_tv);
			hodler.distance_tv=(TextView) view.findViewById(R.id.distance_tv);
			hodler.hot_tv=(TextView) view.findViewById(R.id.hot_tv);
			
			view.setTag(hodler);
			
		}else{
			view=convertView;
			// Every view this method returns carries a holder tag, so the cast holds for recycled
			// rows.
			hodler=(ListViewHodler) view.getTag();
		}
		Supplier p=items.get(position);
		int distance = p.getDistance();
		
		String dis;
		// Only values strictly above 1000 switch to kilometres: 1500 gives "1.5km", while exactly
		// 1000 stays "1000m".
		if (distance>1000) {
			dis=df.format(distance/1000.0)+"km";
		}else {
			dis=distance+"m";
		}
		
		
		ImageLoader.getInstance().displayImage(p.getThumbnail().getSmall(), hodler.commodity_iv, Options.getListOptions());
		hodler.store_name_tv.setText(p.getName());
		hodler.place_tv.setText(p.getAddress());
		hodler.distance_tv.setText(dis);
		hodler.hot_tv.setText("热度："+p.getHot());
		
		
		
		
		return view;
	}

	/**
	 * Holds the child views of one row, found when it is inflated and reused each time it is
	 * recycled.
	 */
	private class ListViewHodler{
		TextView store_name_tv;
		ImageView commodity_iv;
		ImageView star_iv;
		TextView evaluate_tv;
		TextView place_tv;
		TextView distance_tv;
		TextView hot_tv;
		
	}
}
