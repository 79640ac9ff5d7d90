/*
 * Shows one product's detail screen for the id passed in the launching intent, and loads the
 * product and its comments through two asynchronous requests started from onCreate. The product
 * callback fills the header views, stores the product and fetches its image. That stored product
 * and bitmap feed the WeChat share sent from the options menu. Buy and add-to-cart both need a
 * logged-in session customer and post one unit to the cart, then reload the cart into the session;
 * buying also opens MainActivity and finishes this screen. Comments appear through an inner
 * adapter capped at five rows.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Comment;
import com.peldetia.ffdog.sdk.Favorite;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.utils.ActivityContainer;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class ProductDesActivity extends BaseActivity implements View.OnClickListener {
	private MyAdapter mAdapter;
	private ImageView proImg;
	private TextView proName, proDesc, proPrice, shop_name_tv, product_desc, hot;
	private Button buy_btn, addCart_btn;
	/**
	 * Null until the detail request succeeds; the share and shop-link paths check it before they
	 * use it.
	 */
	private Product product;
	/**
	 * Read from the "id" extra, so the launching intent must carry extras; the same id drives the
	 * detail, comment, favorite, cart and share calls.
	 */
	private int productId;
	private IWXAPI wxapi;
	/**
	 * Bitmap handed over by the image loader; it is the share thumbnail and is recycled in
	 * onDestroy.
	 */
	private Bitmap image;
	/**
	 * Set after any successful cart add, so a later tap on the add button only shows a toast
	 * instead of posting again.
	 */
	private boolean isAdded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityContainer.getInstance().addActivity(this);
		// The WeChat API object is created and registered with the same app id before share ever
		// calls sendReq on it.
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxapi.registerApp("YOUR_WX_APP_ID");
		productId = getIntent().getExtras().getInt("id");
		// The layout must be set before initView, because findViewById finds nothing earlier;
		// initView in turn must run before the requests, since their callbacks write into the
		// views and mAdapter.
		setContentView(R.layout.product_des);

		getActionBar().setTitle("商品详情");

		initView();

		// The two requests are started back to back, and each shows and closes the shared
		// WizardAlertDialog progress dialog from its own callbacks.
		getProductDesc(productId);
		getProductComment(productId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		// The share item opens a two-choice list; the tapped index is passed to share, where 0
		// picks the chat session scene and 1 the timeline.
		if (item.getItemId() == R.id.menu_item_share) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ProductDesActivity.this);
			builder.setItems(new String[] { "微信好友分享", "朋友圈分享" }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// `product` is only set once the detail request succeeds.
					if (product != null)
						share(which,productId);
					dialog.dismiss();

				}
			});
			builder.create().show();
		} else {
			// Any other item goes to the superclass, and its return value is reported.
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}

	/**
	 * Builds a WeChat webpage message for the product's web page, with the product name as title,
	 * its description as text and the loaded bitmap as thumbnail; product must already be set.
	 */
	private void share(int which,int productId) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://test.mall.example/wx/product/info/" + productId;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = product.getName();
		msg.description = product.getDesc();
		msg.setThumbImage(image);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A millisecond timestamp string tags the request as its transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// which 0 selects WXSceneSession; any other value selects WXSceneTimeline.
		req.scene =  which == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);

	}

	private void getProductComment(int productId) {
		Comment.getComment(productId, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ProductDesActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				// The result is cast to a comment list; every item is added before one
				// notifyDataSetChanged call, so the list redraws once.
				List<Comment> list = (List<Comment>) obj;
				for (Comment comment : list) {
					mAdapter.add(comment);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				super.onFailure(msg);
			}
		});
	}

	/**
	 * 获得商品信息
	 * 
	 * @param productId
	 *            产品Id
	 */
	private void getProductDesc(int productId) {
		Product.findById(productId, new BctClientCallback() {

			@Override
			public void onStart() {
				super.onStart();
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ProductDesActivity.this);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				// Keeping the product here is what enables sharing and the shop link.
				product = (Product) obj;
				proName.setText(product.getName());
				String desc = product.getDesc();
				// The description view is made visible and filled only when the text is non-empty;
				// otherwise it keeps its layout default.
				if (desc == null || desc.equals("")) {
				} else {
					proDesc.setVisibility(View.VISIBLE);
					proDesc.setText(desc);
				}

				proPrice.setText(CommonUtils.formatCurrency(product.getPrice()));
				shop_name_tv.setText(product.getSupplier_name());
				// String concatenation turns hot into text for setText.
				hot.setText("" + product.hot);

				// loadImage with a listener, rather than a direct display call, lets the bitmap be
				// kept in image for sharing as well as shown; only completion is handled, so a
				// failed load leaves image null.
				ImageLoader.getInstance().loadImage(product.getThumbnail().getMedium(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						image = loadedImage;
						proImg.setImageBitmap(image);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				// The intro text is written only when non-empty.
				if (TextUtils.isEmpty(product.intro)) {
				} else {
					product_desc.setText(product.intro);
				}
			}

			@Override
			public void onFailure(String msg) {
				Log.i("onFailure", msg);
				Toast.makeText(ProductDesActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void initView() {
		buy_btn = (Button) this.findViewById(R.id.buy_btn);
		addCart_btn = (Button) this.findViewById(R.id.add_cart_btn);
		proImg = (ImageView) this.findViewById(R.id.product_img_iv);
		proName = (TextView) this.findViewById(R.id.product_name_tv);
		proDesc = (TextView) this.findViewById(R.id.product_desc_tv);
		proPrice = (TextView) this.findViewById(R.id.product_price_tv);
		shop_name_tv = (TextView) this.findViewById(R.id.shop_name_tv);
		product_desc = (TextView) this.findViewById(R.id.product_desc);
		hot = (TextView) this.findViewById(R.id.hot);
		ListView comment_lv = (ListView) findViewById(R.id.comment_lv);
		// The list is made non-focusable, so focus does not move into the comment rows.
		comment_lv.setFocusable(false);

		mAdapter = new MyAdapter();
		comment_lv.setAdapter(mAdapter);

		// All five clickable views share this activity's onClick.
		findViewById(R.id.favorite_bt).setOnClickListener(this);
		findViewById(R.id.comment_ll).setOnClickListener(this);
		shop_name_tv.setOnClickListener(this);
		buy_btn.setOnClickListener(this);
		addCart_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy_btn:
			// Buying needs a session customer; without one the login dialog shows. Otherwise
			// addCart(true) adds the item and then goes to MainActivity.
			if (Session.getInstance().getCustomer() == null) {
				CommonUtils.loginDilog(ProductDesActivity.this);
			} else {
				addCart(true);
			}
			break;
		case R.id.shop_name_tv:
			// The shop link works only after the product has loaded; it passes supplier name,
			// supplier id and hot to ShopActivity.
			if (product != null) {
				Intent intent = new Intent(this, ShopActivity.class);
				intent.putExtra("title", product.getSupplier_name());
				intent.putExtra("supplier_id", product.getSupplier_id());
				intent.putExtra("hot", product.hot);
				startActivity(intent);
			}
			break;

		case R.id.favorite_bt:
			favorite();
			break;
		case R.id.comment_ll:
			// Opens the full comment screen, with the product id under the "p_id" key.
			Intent it = new Intent(this, CommentContenActivity.class);
			it.putExtra("p_id", productId);
			startActivity(it);
			break;
		case R.id.add_cart_btn:
			if (Session.getInstance().getCustomer() == null) {
				CommonUtils.loginDilog(ProductDesActivity.this);
			} else {
				// After one successful add, further taps only show the already-added toast.
				if (isAdded) {
					Toast.makeText(this, "已添加到购物车", Toast.LENGTH_SHORT).show();
				} else {
					addCart(false);
				}
			}
			break;
		default:
			break;
		}
	}

	private void favorite() {
		Favorite.addFavorite(productId, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ProductDesActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(ProductDesActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String msg) {
				Log.i("favorite", msg);
				Toast.makeText(ProductDesActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

		});

	}

	/**
	 * Adds quantity 1 of this product. isRefresh is true on the buy path: on success it is passed
	 * to MainActivity and to the session's refresh flag, and getCartDes(true) then opens
	 * MainActivity. With false, the add button is disabled and a toast confirms the add.
	 */
	private void addCart(final boolean isRefresh) {
		Shopcart.addCart(productId, 1, new BctClientCallback() {

			@Override
			public void onSuccess(Object obj) {
				MainActivity.setIsGoPay(isRefresh);
				Session.getInstance().setIsRefreshShopcart(isRefresh);
				getCartDes(isRefresh);
				if (!isRefresh) {
					addCart_btn.setEnabled(false);
					Toast.makeText(ProductDesActivity.this, "加入购物车成功", Toast.LENGTH_SHORT).show();
				}
				// Set on both paths, so the add button's guard also holds after a buy.
				isAdded = true;
			}

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ProductDesActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(ProductDesActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Loads the cart and stores it in the Session; when isGoCart is true it also starts
	 * MainActivity and finishes this screen.
	 */
	public void getCartDes(final boolean isGoCart) {
		Shopcart.getShopcart(new BctClientCallback() {

			@Override
			public void onSuccess(Object obj) {
				Session.getInstance().setShopcart((Shopcart) obj);
				if (isGoCart) {
					Intent intent = new Intent(ProductDesActivity.this, MainActivity.class);
					ProductDesActivity.this.startActivity(intent);
					ProductDesActivity.this.finish();
				}
			}

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, ProductDesActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(ProductDesActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Holds the three text views of one comment row, stored as the row view's tag so they are not
	 * looked up again.
	 */
	private class Viewholder {
		TextView name_tv;
		TextView time_tv;
		TextView content_tv;

	}

	/**
	 * Keeps comments in arrival order; getItem and getItemId return fixed values, so rows expose
	 * no data through them.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Comment> items = new ArrayList<Comment>();

		public void add(Comment item) {
			items.add(item);
		}

		@Override
		public int getCount() {

			// At most five rows show: 8 comments give 5 rows, 3 give 3.
			return items.size() <= 5 ? items.size() : 5;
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
			// A row is inflated and tagged only when there is no recycled view; a recycled view
			// already carries its holder.
			if (convertView == null) {
				Viewholder h = new Viewholder();
				convertView = View.inflate(ProductDesActivity.this, R.layout.comment_item_lv, null);
				h.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
				h.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				h.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
				convertView.setTag(h);
			}
			Comment comment = items.get(position);
			Viewholder h = (Viewholder) convertView.getTag();
			h.name_tv.setText(comment.getName());
			h.time_tv.setText(comment.getAdd_time_format());
			h.content_tv.setText(comment.getContent());
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's memory when the screen is destroyed; image is non-null only if a load
		// completed.
		if (image != null) {
			image.recycle();
		}
	}
}
