/*
 * Favorite-item card inflated from favorite_view that shows a name, a formatted price and an image
 * loaded from a URL. Both constructors share init, and the icon and buy button are public fields
 * that callers reach directly.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FavoriteView extends RelativeLayout {
	private TextView nameTv;
	private TextView priceTv;
	public ImageView icon_iv;
	public Button buyBtn;

	public FavoriteView(Context context) {
		super(context);
		init(context);
	}

	public FavoriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// attachToRoot true places the layout's children inside this card, so the lookups below
		// find them.
		View view = LayoutInflater.from(context).inflate(
				R.layout.favorite_view, this, true);
		icon_iv = (ImageView) view.findViewById(R.id.icon_iv);
		nameTv = (TextView) view.findViewById(R.id.name_tv);
		priceTv = (TextView) view.findViewById(R.id.price_tv);
		buyBtn = (Button) view.findViewById(R.id.buy_btn);
	}

	public void setName(String name) {
		nameTv.setText(name);
	}

	public void setPrice(float price) {
		priceTv.setText(CommonUtils.formatCurrency(price));
	}

	public void setIcon(String url) {
		// Hands the URL and target to the shared ImageLoader instance, which loads the image and
		// sets it on icon_iv.
		ImageLoader.getInstance().displayImage(url, icon_iv);
	}
}
