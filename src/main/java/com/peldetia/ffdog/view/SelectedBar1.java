/*
 * Variant of SelectedBar built from selected_bar1 that adds a tip image exposed as a public field;
 * its name and icon are read from the same SelectedBar attributes.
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

/**
 * 定节菜单的自定义组件
 * 
 * @see com.peldetia.ffdog.view
 */
public class SelectedBar1 extends RelativeLayout {
	private final ImageView icon;
	private final TextView name;
	/**
	 * Public so callers can show or hide the tip directly; the constructor never changes its
	 * visibility, so it starts as the layout sets it.
	 */
	public ImageView tips_iv;

	public SelectedBar1(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.selected_bar1,
				this, true);
		icon = (ImageView) view.findViewById(R.id.icon_iv);
		name = (TextView) view.findViewById(R.id.name_tv);
		tips_iv = (ImageView) view.findViewById(R.id.tips_iv);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.SelectedBar);
		name.setText(typedArray.getString(R.styleable.SelectedBar_name));
		icon.setImageDrawable(typedArray.getDrawable(R.styleable.SelectedBar_icon));
		typedArray.recycle();
	}
}
