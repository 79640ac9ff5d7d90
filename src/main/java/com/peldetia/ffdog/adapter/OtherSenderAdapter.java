/*
 * Lists other senders, inflating senders_item_listview per row and caching its children in a
 * ViewHolder tag. Each row shows the price formatted by CommonUtils.formatCurrency, plus the name,
 * phone, distance, unsent count and medium thumbnail. With no items it reports a single row and
 * returns a freshly built TextView carrying a placeholder message. addItem leaves the refresh to
 * the caller through notifyDataSetChanged, while clean clears the list and refreshes.
 */
package com.peldetia.ffdog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.ffdog.R;
import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 其他送货人的适配器
 */

public class OtherSenderAdapter extends BaseAdapter{
	private List<Sender>items=new ArrayList<Sender>();
	private Context context;
	private final DecimalFormat df;
	public OtherSenderAdapter(Context context){
		this.context=context;
		df=new DecimalFormat("0.0");
	}
	
	public void addItem(Sender item){
		items.add(item);
	}
	public void clean(){
		items.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One row is reported when the list is empty, and it holds the placeholder.
		return items.size()>0?items.size():1;
	}

	@Override
	public Sender getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		
		// The placeholder is built anew on every call rather than recycled, and it carries no
		// ViewHolder tag.
		if(items.size()==0){
			TextView textView = new TextView(context);
			textView.setTextSize(16.0f);
			textView.setText("未找到其他送货人");
			view=textView;
		}else{
			
		
		// a recycled placeholder TextView carries no ViewHolder
		if(convertView==null||!(convertView.getTag() instanceof ViewHolder)){
			// For a new row, inflate the layout and cache its children in the holder for later
			// reuse.
			holder=new ViewHolder();
			view=View.inflate(context, R.layout.senders_item_listview, null);
			holder.sender_iv=(ImageView) view.findViewById(R.id.sender_iv);
			holder.sender_name_tv=(TextView) view.findViewById(R.id.sender_name_tv);
			holder.sender_phone_tv=(TextView) view.findViewById(R.id.sender_phone_tv);
			holder.sender_distance_tv=(TextView) view.findViewById(R.id.sender_distance_tv);
			holder.sender_free_tv=(TextView) view.findViewById(R.id.sender_free_tv);
			holder.no_send_tv=(TextView)view.findViewById(R.id.no_send_tv);
			view.setTag(holder);
		}else{
			view=convertView;
			holder =(ViewHolder) view.getTag(); 
		}
		
		Sender sender=items.get(position);
		holder.sender_free_tv.setText(CommonUtils.formatCurrency(sender.getSender_price()));
		holder.sender_name_tv.setText(sender.getName());
		holder.sender_phone_tv.setText(sender.getTelephone());
		int distance = sender.getDistance();
		String s;
		// Same rule as the supplier list: 2345 m gives "2.3km", while 1000 m stays "1000m".
		if(distance>1000){
			s = df.format(distance/1000.0)+"km";
		}else{
			s=distance+"m";
		}
	
		holder.sender_distance_tv.setText(s);
		// Appending an empty string turns the int count into text, because passing a bare int to
		// setText would be read as a string resource id.
		holder.no_send_tv.setText(sender.getUnsend()+"");
		
		// The medium-size thumbnail loads through the shared ImageLoader using the common list
		// display options.
		ImageLoader.getInstance().displayImage(sender.getThumbnail().getMedium(), holder.sender_iv, Options.getListOptions());
		}
		return view;
	}


	private class ViewHolder{
		ImageView sender_iv;
		TextView sender_name_tv;
		TextView sender_phone_tv;
		TextView sender_distance_tv;
		TextView sender_free_tv;
		TextView no_send_tv;
		
	}
	
	
}
