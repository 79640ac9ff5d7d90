/*
 * Lists the user's employers from Employer.getEmployer and lets the user open FollowActivity for
 * one of them. The tapped position is kept in currentPos. When FollowActivity returns result code
 * 1, the follow status and discount it reports are written back to that same Employer and the list
 * is redrawn. The list comes from the activity_my_brother layout, and rows use employer_view1 with
 * their views cached in ViewHolder.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Employer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyEmployerActivity extends BaseActivity {

	private ListView listView;
	private MyAdapter mAdapter;
	/**
	 * Index of the row last opened; onActivityResult relies on it still pointing at the same
	 * employer.
	 */
	private int currentPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("我的帮主");
		setContentView(R.layout.activity_my_brother);

		listView = (ListView) findViewById(R.id.brother_lv);
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentPos = position;

				Intent intent  = new Intent(MyEmployerActivity.this, FollowActivity.class);
				// The id, current discount and follow status are passed as the extras id, dazhe
				// and guangzhu.
				intent.putExtra("id", mAdapter.getItem(position).getId());
				intent.putExtra("dazhe", mAdapter.getItem(position).getEmployerDiscount());
				intent.putExtra("guangzhu", mAdapter.getItem(position).getFollowStatus());
				startActivityForResult(intent, 0);
			}

		});

		getEmployer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 (RESULT_FIRST_USER) for request 0 updates the row; any other result
		// leaves it unchanged.
		if (requestCode == 0 && resultCode == 1) {
			boolean isFollow = data.getBooleanExtra("isFollow", false);
			// isFollow maps to status 1 or 0, and a missing extra counts as not following.
			if (isFollow) {
				mAdapter.getItem(currentPos).setFollowStatus(1);
			} else {
				mAdapter.getItem(currentPos).setFollowStatus(0);
			}
			// A missing ratio extra stores 0 as the discount.
			float ratio = data.getFloatExtra("ratio", 0);
			mAdapter.getItem(currentPos).setEmployerDiscount(ratio);
			mAdapter.notifyDataSetChanged();
		}
	}

	// 重写适配器，并用ViewHolder提高效率
	private class MyAdapter extends BaseAdapter {

		private List<Employer> data = new ArrayList<Employer>();

		public void setData(List<Employer> data) {
			// The callback's list becomes the adapter's list directly.
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Employer getItem(int i) {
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
			Employer employer = data.get(i);

			if (convertView == null) {
				item = View.inflate(getApplicationContext(),
						R.layout.employer_view1, null);
				holder = new ViewHolder(item);
				item.setTag(holder);
			} else {
				item = convertView;
				holder = (ViewHolder) item.getTag();
			}

			// 显示标题
			holder.name_tv.setText(employer.getName());

			// 显示图标
			ImageLoader.getInstance().displayImage(
					employer.getThumbnail().getSmall(), holder.icon_iv);

			// Status 0 shows 关注 and hides the discount. Any other status shows 已关注 and the
			// discount cast to int, so 8.5 shows as 运费8折.
			if (employer.getFollowStatus() == 0) {
				holder.follow_tv.setText("关注");
				// INVISIBLE rather than GONE keeps the discount's space in the row layout.
				holder.discount_tv.setVisibility(View.INVISIBLE);
			} else {
				holder.follow_tv.setText("已关注");
				holder.discount_tv.setText("运费" + (int) employer.getEmployerDiscount() + "折");
				holder.discount_tv.setVisibility(View.VISIBLE);
			}
			return item;
		}
	}

	private class ViewHolder {
		ImageView icon_iv;
		TextView name_tv;
		TextView follow_tv;
		TextView discount_tv;

		/**
		 * Looks up the row's four views once, when the row is first inflated.
		 */
		public ViewHolder(View item) {
			name_tv = (TextView) item.findViewById(R.id.name_tv);
			follow_tv = (TextView) item.findViewById(R.id.follow_tv);
			discount_tv = (TextView) item.findViewById(R.id.discount_tv);
			icon_iv = (ImageView) item.findViewById(R.id.icon_iv);
		}

	}

	public void getEmployer() {
		Employer.getEmployer(new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, MyEmployerActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Log.d("onSuccess", "success");
				// The unchecked cast assumes the callback passes a list of Employer.
				List<Employer> data = (List<Employer>) obj;
				mAdapter.setData(data);
			}

			@Override
			public void onFailure(String error) {
				Log.d("onFailure", error);
				Toast.makeText(MyEmployerActivity.this, error, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

}
