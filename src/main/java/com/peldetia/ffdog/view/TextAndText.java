/*
 * Key and value text pair in a LinearLayout, filled from the key and value attributes of the app's
 * own XML namespace.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;

public class TextAndText extends LinearLayout {
	private TextView keyTv, valueTv;

	/**
	 * This constructor inflates nothing, so keyTv and valueTv stay null here.
	 */
	public TextAndText(Context context) {
		super(context);
	}

	public TextAndText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates text_and_text into this layout, so findViewById below searches the just-added
		// children.
		View.inflate(context, R.layout.text_and_text, this);
		keyTv = (TextView) findViewById(R.id.key);
		valueTv = (TextView) findViewById(R.id.value);
		// 第一组参数是我们自定义属性集合所对应的命名空间。
		String key = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/com.peldetia.ffdog", "key");
		String value = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/com.peldetia.ffdog", "value");
		// Attribute lookup by namespace and name returns null when absent, which setText shows as
		// empty.
		keyTv.setText(key);
		valueTv.setText(value);
	}

	public TextView getKeyTv() {
		return keyTv;
	}

	public TextView getValueTv() {
		return valueTv;
	}

}
