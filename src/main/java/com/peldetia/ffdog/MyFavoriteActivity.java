/*
 * Shows the user's favorited products, loaded from the server when the screen is created, and lets
 * them remove one by long-pressing it or open its product page from the row's buy button. A long
 * press opens a one-item dialog whose choice calls remove with the pressed position. remove asks
 * the server to drop that product's favorite, and only on success deletes the row from the
 * adapter. Both server calls show a progress dialog between onStart and onFinish. The adapter's
 * data list is the shared state: getList replaces it, and remove reads the product id from it by
 * position.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Favorite;
import com.peldetia.ffdog.view.FavoriteView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteActivity extends BaseActivity implements AdapterView.OnItemLongClickListener{
	private ListView listView;
	private MyAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("我的收藏");
		setContentView(R.layout.activity_favorite);
		
		listView = (ListView)findViewById(R.id.favorite_lv);
		// The activity itself handles long presses; see onItemLongClick.
		listView.setOnItemLongClickListener(this);
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);
		
		// Runs after the adapter is attached, because onSuccess hands the result straight to
		// mAdapter.
		getList();	
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// The position is captured when the dialog opens and is used unchanged when its single
		// entry is chosen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				remove(position);
				dialog.dismiss();
			}
		}).create().show();;
		
		// Returning true consumes the long press, so it is not also delivered as an ordinary
		// click.
		return true;
	}
	private void getList(){
		Favorite.getList(new BctClientCallback() {			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, MyFavoriteActivity.this);
			}
			
			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}
			
			@Override
			public void onSuccess(Object obj) {
				// The callback's result is cast to a list of Favorite, so getList relies on
				// Favorite.getList delivering that type.
				List<Favorite> items = (List<Favorite>) obj;
				mAdapter.setData(items);
			}
			
			@Override
			public void onFailure(String message) {
				Toast.makeText(MyFavoriteActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	private void remove(final int position){
		// Looks up the product id of the row at the given position in the adapter's current list.
		Favorite.removeFavorite(mAdapter.data.get(position).productId, new BctClientCallback() {			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, MyFavoriteActivity.this);
			}
			
			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();	
			}
			
			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(MyFavoriteActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
				// The row leaves the local list only after the server confirms the removal; on
				// failure the list is left as it was.
				mAdapter.removeItem(position);
			}
			
			@Override
			public void onFailure(String message) {
				Toast.makeText(MyFavoriteActivity.this, message, Toast.LENGTH_SHORT).show();				
			}
		});
	}
	private class MyAdapter extends BaseAdapter{
		public List<Favorite> data = new ArrayList<>();
		
		public void setData(List<Favorite> data){
			// Keeps the passed list itself rather than a copy, so removeItem later edits that same
			// list.
			this.data = data;
			notifyDataSetChanged();
		}
		
		public void removeItem(int i){
			data.remove(i);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Favorite getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(final int i, View view, ViewGroup parent) {
			// Reuses the recycled row when the list supplies one and builds a new FavoriteView
			// otherwise.
			final FavoriteView fv = (FavoriteView)((view == null)? new FavoriteView(MyFavoriteActivity.this):view);
			Favorite item = data.get(i);
			// ImageLoader fetches the small thumbnail into the row's icon.
			ImageLoader.getInstance().displayImage(item.thumbnail.getSmall(), fv.icon_iv);
			fv.setName(item.name);
			fv.setPrice(item.price);
			fv.buyBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Reads the item again when the button is pressed, using the position this row
					// was bound to.
					Favorite favorite = data.get(i);
					Intent intent = new Intent(MyFavoriteActivity.this, ProductDesActivity.class);
					intent.putExtra("id", favorite.productId);
					startActivity(intent);
					// finish closes the favorites screen once the product page has been started.
					finish();
				}
			});
			return fv;
		}
		
	}
}
