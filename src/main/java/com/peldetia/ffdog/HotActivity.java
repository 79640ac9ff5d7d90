/*
 * Lists senders for a group in a ListView. The "group_id" extra, 0 when absent, is passed to
 * Supplier.supplierHot behind a progress dialog. The callback casts the result to a list of Sender
 * and hands it to the adapter. The adapter renders each entry's small thumbnail, name and praise
 * count through a recycled ViewHolder.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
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
import com.peldetia.ffdog.sdk.Supplier;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HotActivity extends BaseActivity {
	private ListView hotLv;
	private MyAdapter mAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot);

		hotLv = (ListView) findViewById(R.id.hot_lv);
		mAdapter = new MyAdapter();
		hotLv.setAdapter(mAdapter);
		Intent intent = getIntent();
		int group_id = intent.getIntExtra("group_id", 0);

		getHot(group_id);

	}

	/**
	 * 获取服务人员
	 */
	private void getHot(int group_id) {
		Supplier.supplierHot(group_id, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, HotActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				@SuppressWarnings("unchecked")
				List<Sender> data = (List<Sender>) obj;
				// An empty result only shows a toast. The adapter keeps its previous list, which
				// is initially empty.
				if (data.size() == 0) {
					Toast.makeText(HotActivity.this, "店铺没有送货人",
							Toast.LENGTH_SHORT).show();
				}else{
					mAdapter.setData(data);
				}

			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(HotActivity.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

	// 适配器
	private class MyAdapter extends BaseAdapter {
		List<Sender> data = new ArrayList<Sender>();

		public MyAdapter() {
		}

		public void setData(List<Sender> data) {
			// The caller's list is kept by reference, not copied, and notifyDataSetChanged makes
			// the ListView re-query count and rows.
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Sender getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Child views are looked up only when a row is first inflated. Recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(HotActivity.this,
						R.layout.hot_list_item, null);
				holder.headIv = (ImageView) convertView
						.findViewById(R.id.head_iv);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.name_tv);
				holder.praise = (TextView) convertView
						.findViewById(R.id.praise);
				convertView.setTag(holder);
			}
			Sender yuyue = data.get(position);
			// The holder is always re-read from the tag, which covers both new and recycled rows.
			holder = (ViewHolder) convertView.getTag();
			ImageLoader.getInstance().displayImage(
					yuyue.getThumbnail().getSmall(), holder.headIv);
			holder.nameTv.setText(yuyue.getName());
			// Praise is converted to a string. Passing a bare int to setText would be read as a
			// resource id.
			holder.praise.setText(yuyue.getPraise() + "");
			return convertView;
		}

	}

	private class ViewHolder {
		ImageView headIv;
		TextView nameTv;
		TextView praise;
	}
}
