/*
 * Feeds a list view with Sender records, drawing each row as a BrotherView filled with the
 * sender's price, name, phone, unsent count, distance, small thumbnail, discount and praise. When
 * the list is empty it reports one row and returns a placeholder TextView instead. That TextView
 * is tagged so getView can tell it apart from a BrotherView when it comes back as convertView.
 * setData swaps in a new list and redraws.
 */
package com.peldetia.ffdog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.view.BrotherView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的帮兄
 */
public class BrotherSenderAdapter extends BaseAdapter {

	private List<Sender> data = new ArrayList<Sender>();
	private Context context;

	public BrotherSenderAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The list is stored by reference and the view is refreshed at once, so no separate notify
	 * call is needed.
	 */
	public void setData(List<Sender> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty list still yields one row so that the placeholder message has somewhere to
		// show.
		return data.size() <= 0 ? 1 : data.size();
	}

	@Override
	public Sender getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(data.size()==0){
			TextView textview = new TextView(context);
			textview.setTextSize(16.0f);
			textview.setText("未找到我的帮兄");
			// marks the placeholder so it is not reused as a BrotherView
			textview.setTag("TextView");
			return textview;
		}

		// A recycled placeholder must be replaced, since casting it to BrotherView below would
		// fail.
		if (convertView == null||"TextView".equals(convertView.getTag())) {
			convertView = new BrotherView(context,false);
		}

		// From here on the list is non-empty, so position indexes a real sender.
		BrotherView brotherView = (BrotherView) convertView;
		brotherView.setPrice(data.get(position).getSender_price());
		brotherView.setName(data.get(position).getName());
		brotherView.setPhone(data.get(position).getTelephone());
		brotherView.setShipNum(data.get(position).getUnsend());
		brotherView.setDistance(data.get(position).getDistance());
		brotherView.setIcon(data.get(position).getThumbnail().getSmall());
		brotherView.setDiscount(data.get(position).getDiscount());
		brotherView.setPraise(data.get(position).getPraise());
		return convertView;
	}

}
