/*
 * Shows the comments for product "p_id" in a list. onCreate attaches an empty adapter and then
 * calls Comment.getComment, with a progress dialog around the request. On success each Comment is
 * appended to the adapter and the list is redrawn once; an empty result also reveals the "tips"
 * view. Rows are inflated once and keep their views in a holder stored as the row's tag.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentContenActivity extends BaseActivity {
	private ListView comment_lv;
	private int p_id ;
	private MyAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which is still passed to the fetch.
		p_id = getIntent().getIntExtra("p_id", 0);
		setContentView(R.layout.comment_content_activity);
		getActionBar().setTitle("商品评价");
		comment_lv = (ListView)findViewById(R.id.comment_lv);
		mAdapter = new MyAdapter();
		// The adapter is attached before the fetch, so the list shows as empty while loading and
		// is filled in when the callback runs.
		comment_lv.setAdapter(mAdapter);
		Comment.getComment(p_id, new BctClientCallback(){
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, CommentContenActivity.this);
			}
			
			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				List<Comment> items = (List<Comment>)obj;
				// An empty result still falls through to the loop and the notify call, so the list
				// stays empty and only the tips view appears.
				if(items.size()==0){
					findViewById(R.id.tips).setVisibility(View.VISIBLE);
				}
					
				for(Comment item:items){
					mAdapter.add(item);
				}
				// A single notify after all adds is enough; without it the ListView would not
				// redraw the new rows.
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(String msg) {
				// Failures go to the callback's default handling; this screen shows nothing of its
				// own.
				super.onFailure(msg);
			}
		});
	}
	
	/**
	 * Only getCount and getView read the list. getItem returns null and getItemId returns 0, so
	 * code outside the adapter cannot get a Comment by position.
	 */
	private class MyAdapter extends BaseAdapter{
		private List<Comment> items = new ArrayList<Comment>();
		public void add(Comment item){
			items.add(item);
		}
		@Override
		public int getCount() {
			
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A holder is built only for a freshly inflated row; a recycled convertView already
			// carries its holder as its tag.
			if(convertView==null){
				Viewholder holder = new Viewholder();
				convertView = View.inflate(CommentContenActivity.this, R.layout.comment_item_lv, null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.name_tv);
				holder.time_tv = (TextView)convertView.findViewById(R.id.time_tv);
				holder.content_tv = (TextView)convertView.findViewById(R.id.content_tv);
				convertView.setTag(holder);
			}
			// Both paths read the holder from the tag, which keeps the binding code the same for
			// new and recycled rows.
			Comment item = items.get(position);
			Viewholder holder = (Viewholder)convertView.getTag();
			holder.name_tv.setText(item.getName());
			holder.time_tv.setText(item.getAdd_time_format());
			holder.content_tv.setText(item.getContent());
			return convertView;
		}
		
	}
	
	private class Viewholder{
		TextView name_tv;
		TextView time_tv;
		TextView content_tv;
	}
}
