/*
 * Product row inflated from pay_product_item that shows an image, name, quantity and formatted
 * price; both constructors share initView, and each setter writes one child view.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductView extends RelativeLayout {
	private TextView nameTv;
	private TextView numTv;
	private TextView priceTv;
	private ImageView iconIv;

	public ProductView(Context context) {
		super(context);
		initView(context);
	}

	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Attaching to this view means the lookups below find the layout's children inside this
		// row.
		View view = LayoutInflater.from(context).inflate(
				R.layout.pay_product_item, this, true);
		iconIv = (ImageView) view.findViewById(R.id.shop_iv);
		nameTv = (TextView) view.findViewById(R.id.name_tv);
		numTv = (TextView) view.findViewById(R.id.num_tv);
		priceTv = (TextView) view.findViewById(R.id.price_tv);
	}

	public void setIconIv(String url) {
		ImageLoader.getInstance().displayImage(url, iconIv);
	}

	public void setName(String name) {
		nameTv.setText(name);
	}

	public void setNum(int num) {
		// The empty-string append turns the quantity into text so setText does not take it as a
		// resource id.
		numTv.setText(num + "");
	}

	public void setPrice(float price) {
		// Currency formatting is left to CommonUtils.formatCurrency.
		priceTv.setText(CommonUtils.formatCurrency(price));
	}
}
