/*
 * Fills a row inflated from employer_view: each setter formats one value and writes it into a
 * child view found once in init. Unlike BrotherView, the follow state lives in its own follow_tv,
 * separate from the discount text, and a String overload sets that label to any text.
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

public class EmployerView extends RelativeLayout {
	private TextView nameTv;
	private TextView phoneTv;
	private TextView promptTv;
	private TextView numTv;
	private TextView priceTv;
	private TextView distanceTv;
	private TextView discountTv;
	private ImageView iconIv;
	private ImageView praiseIv;
	private TextView follow_tv;
	/**
	 * One decimal digit, used only for the kilometre form of setDistance.
	 */
	private final DecimalFormat df = new DecimalFormat("0.0");

	public EmployerView(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.employer_view,
				this, true);
		init(view);
	}

	public EmployerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.employer_view,
				this, true);
		init(view);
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
		follow_tv = (TextView) view.findViewById(R.id.follow_tv);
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
		// String conversion here keeps setText from reading the int as a resource id.
		numTv.setText(num + "");
	}

	// 隐藏配送数
	public void setHiddenShip(boolean isHidden) {
		// Count and prompt are always toggled together; GONE also removes their space from the
		// layout.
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
		// Only values above 1000 use kilometres: 1000 stays "1000m" and 2300 becomes 2.3 and
		// "2.3km".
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
		// A whole float such as 9f still prints as "9.0" before the suffix.
		discountTv.setText(discount + "折");
	}

	// 设置关注
	public void setConcern(boolean isConcern) {
		// Picks one of two fixed labels for follow_tv; discountTv is left untouched.
		if (isConcern) {
			follow_tv.setText("已关注");
		} else {
			follow_tv.setText("未关注");
		}
	}

	// 设置关注
	public void setConcern(String str) {
		// Writes any caller-supplied text to the same follow label, replacing whichever fixed
		// label was set before.
		follow_tv.setText(str);
	}

	public void setIcon(String url) {
		ImageLoader.getInstance().displayImage(url, iconIv);
	}

}
