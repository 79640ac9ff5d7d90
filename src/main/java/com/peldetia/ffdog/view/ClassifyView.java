/*
 * Labelled count tile: the type label comes once from the XML type attribute, while the count text
 * and a tip icon are set at run time.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;

public class ClassifyView extends RelativeLayout {
	private final TextView numTv;
	private final TextView type_tv;
	private final ImageView tipsIv;

	public ClassifyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.classify_view,
				this, true);
		numTv = (TextView) view.findViewById(R.id.num_tv);
		type_tv = (TextView) view.findViewById(R.id.type_tv);
		tipsIv = (ImageView) view.findViewById(R.id.tips_iv);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ClassifyView);
		// Recycle only after reading, since the array goes back to a shared pool.
		type_tv.setText(typedArray.getString(R.styleable.ClassifyView_type));
		typedArray.recycle();
	}

	/**
	 * Takes a boxed Boolean, so passing null throws a NullPointerException on unboxing; GONE also
	 * frees the icon's space.
	 */
	public void setTips(Boolean isTips) {
		if (isTips) {
			tipsIv.setVisibility(View.VISIBLE);
		} else {
			tipsIv.setVisibility(View.GONE);
		}
	}

	public void setText(String num) {
		numTv.setText(num);
	}

	/**
	 * Reads back the count view, not the type label.
	 */
	public String getText() {
		return numTv.getText().toString();
	}
}
