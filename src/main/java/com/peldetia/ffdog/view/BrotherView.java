/*
 * Fills a row inflated from brother_view: each setter formats one value and writes it into a child
 * view that init finds once after inflation. The pending count and its prompt are shown or hidden
 * together, and distances switch from metres to kilometres above 1000.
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

import java.text.DecimalFormat;

public class BrotherView extends RelativeLayout {
	private TextView nameTv;
	private TextView phoneTv;
	private TextView promptTv;
	private TextView numTv;
	private TextView priceTv;
	private TextView distanceTv;
	private TextView discountTv;
	private TextView praiseTv;
	private ImageView iconIv;
	private ImageView praiseIv;
	/**
	 * One digit after the point, used only for the kilometre form of setDistance.
	 */
	private final DecimalFormat df = new DecimalFormat("0.0");

	public BrotherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot true the layout's children join this view and the returned view is
		// this view itself, so init searches its own children.
		View view = LayoutInflater.from(context).inflate(R.layout.brother_view,
				this, true);
		init(view);
	}

	public BrotherView(Context context, boolean isHiddenShip) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.brother_view,
				this, true);
		init(view);
		setHiddenShip(isHiddenShip);
	}

	/*
	 * 初始化
	 */
	private void init(View view) {
		iconIv = (ImageView) view.findViewById(R.id.icon_iv);
		praiseIv = (ImageView) view.findViewById(R.id.praise_iv);
		nameTv = (TextView) view.findViewById(R.id.name_tv);
		phoneTv = (TextView) view.findViewById(R.id.phone_tv);
		promptTv = (TextView) view.findViewById(R.id.prompt_tv);
		numTv = (TextView) view.findViewById(R.id.no_ship_num_tv);
		priceTv = (TextView) view.findViewById(R.id.price_tv);
		distanceTv = (TextView) view.findViewById(R.id.distance_tv);
		discountTv = (TextView) view.findViewById(R.id.discount_tv);
		praiseTv = (TextView) view.findViewById(R.id.praise_tv);
	}

	// 好评
	public void setPraise(int num) {
		// Appending to an empty string turns the int into text; passing the int itself would make
		// setText treat it as a string resource id.
		praiseTv.setText(num + "");
	}

	// 姓名
	public void setName(String name) {
		nameTv.setText(name);
	}

	// 手机
	public void setPhone(String phone) {
		phoneTv.setText(phone);
	}

	// 提示
	public void setPrompt(String prompt) {
		promptTv.setText(prompt);
	}

	// 设置待配送数
	public void setShipNum(int num) {
		numTv.setText(num + "");
	}

	// 隐藏配送数
	public void setHiddenShip(boolean isHidden) {
		if (isHidden) {
			numTv.setVisibility(View.GONE);
			promptTv.setVisibility(View.GONE);
		} else {
			numTv.setVisibility(View.VISIBLE);
			promptTv.setVisibility(View.VISIBLE);

		}
	}

	// 设置价格
	public void setPrice(float price) {
		priceTv.setText(CommonUtils.formatCurrency(price));
	}

	// 距离
	public void setDistance(int distance) {
		String str;
		// Strictly above 1000 switches units: 1000 shows "1000m", 1234 gives 1.234 and "1.2km",
		// 1500 gives "1.5km".
		if (distance > 1000) {
			double dis = distance / 1000.0;
			str = df.format(dis) + "km";
		} else {
			str = distance + "m";
		}
		distanceTv.setText(str);
	}

	// 设置折扣
	public void setDiscount(float discount) {
		// Float concatenation keeps one decimal even for whole numbers: 8f shows "8.0" followed by
		// the suffix.
		discountTv.setText(discount + "折");
	}

	// 设置关注
	public void setConcern(boolean isConcern) {
		if (isConcern) {
			// Writes into discountTv, the same view setDiscount uses, so whichever of the two runs
			// last decides the text.
			discountTv.setText("已关注");
		} else {
			discountTv.setText("未关注");

		}

	}

	public void setIcon(String url) {
		ImageLoader.getInstance().displayImage(url, iconIv);
	}

}
