/*
 * Lists the user's senders fetched through Sender.getBrother. Each row shows a photo, name, praise
 * count, unsent order count, distance and whether the sender follows the user. onCreate attaches
 * MyAdapter and then starts the request. On success the adapter's list is replaced with the
 * result; on failure the error text is toasted. Rows reuse views through ViewHolder, whose lookups
 * run once per inflated row.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Sender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MyBrotherActivity extends BaseActivity {

	private MyAdapter mAdapter;
	private ListView listView;
	/**
	 * df shows kilometres with one decimal, and discountFormat shows the discount with no
	 * decimals.
	 */
	private static final DecimalFormat df=new DecimalFormat("0.0");
	private static final DecimalFormat discountFormat=new DecimalFormat("0");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("我的帮兄");
		setContentView(R.layout.activity_my_brother);

		listView = (ListView) findViewById(R.id.brother_lv);
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);

		getBrother();
	}

	// 重写适配器，并用ViewHolder提高效率
	private class MyAdapter extends BaseAdapter {

		private List<Sender> data = new ArrayList<Sender>();

		public void setData(List<Sender> data) {
			// The list is replaced by the given reference rather than copied, so the adapter shows
			// exactly what the callback handed over.
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Sender getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			View item;
			ViewHolder holder;
			final Sender sender = data.get(i);

			if (convertView == null) {
				// Rows are inflated with the application context, and the holder's view lookups
				// run only here, on first inflation.
				item = View.inflate(getApplicationContext(),
						R.layout.item_my_borther, null);


				holder = new ViewHolder();
				holder.headPhoto = (ImageView) item.findViewById(R.id.icon_iv);
				holder.name = (TextView) item.findViewById(R.id.name_tv);
				holder.praise = (TextView) item.findViewById(R.id.praise_tv);
				holder.orderNum = (TextView) item.findViewById(R.id.order_num);
				holder.attentionAndDiscount = (TextView) item.findViewById(R.id.attention_and_discount);
				holder.distance = (TextView) item.findViewById(R.id.distance_tv);

				item.setTag(holder);
			} else {
				item = convertView;
				holder = (ViewHolder) item.getTag();
			}

			// 显示图标
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(sender.getThumbnail().getSmall(),
					holder.headPhoto);
			int distanceInt = sender.getDistance();
			String distance="";
			// Distances over 1000 are divided by 1000 and shown in km, so 1500 gives 1.5km, while
			// exactly 1000 stays 1000m.
			if(distanceInt > 1000){
				distance = df.format(distanceInt/1000.0)+"km";
			}else{
				distance = distanceInt+"m";
			}

			holder.distance.setText(distance);
			// Praise and unsent counts are concatenated into strings so setText gets text, not an
			// int read as a resource id.
			holder.praise.setText(""+sender.getPraise());
			holder.orderNum.setText(""+sender.getUnsend());

			String attention;
			// An attention value of 0 means not following. Any other value shows the discount, so
			// a zhekou of 9 gives 已关注您,运费9折.
			if (sender.attention == 0){
				attention = "未关注您";
			}else {
				attention = "已关注您,运费"+ discountFormat.format(sender.zhekou)+"折";
			}
			holder.attentionAndDiscount.setText(attention);
			// 显示标题
			holder.name.setText(sender.getName());

			return item;
		}

	}

	private class ViewHolder {
		ImageView headPhoto;
		TextView name;
		TextView praise;
		TextView orderNum;
		TextView attentionAndDiscount;
		TextView distance;
	}

	public void getBrother() {

		Sender.getBrother(new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, MyBrotherActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Log.d("getBrother","success");
				// The unchecked cast assumes the callback passes a list of Sender.
				List<Sender> data = (List<Sender>) obj;
				mAdapter.setData(data);
			}

			@Override
			public void onFailure(String error) {
				Log.d("getBrother",error);
				Toast.makeText(MyBrotherActivity.this, error, Toast.LENGTH_LONG)
						.show();
			}
		});

	}
}
