/*
 * Tab button with a label from the XML tabName attribute and an underline; setSelected colors both
 * line and label for the chosen state.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;

public class MyTabButton extends RelativeLayout {

	private final TextView tabNameTv;

	private final View line;

	public MyTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(
				R.layout.my_radio_button, this, true);
		line = view.findViewById(R.id.line);
		tabNameTv = (TextView) view.findViewById(R.id.tab_name_tv);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyTabButton);
		tabNameTv.setText(typedArray.getString(R.styleable.MyTabButton_tabName));
		typedArray.recycle();
	}

	@Override
	public void setSelected(boolean isSelected) {
		if (isSelected) {
			line.setBackgroundColor(Color.rgb(115, 206, 64));
			tabNameTv.setTextColor(Color.rgb(115, 206, 64));
		} else {
			line.setBackgroundColor(Color.TRANSPARENT);
			tabNameTv.setTextColor(Color.BLACK);
		}
	}

}
