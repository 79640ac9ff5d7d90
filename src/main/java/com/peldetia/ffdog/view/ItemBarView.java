/*
 * Title bar whose only content is a text taken once from the XML text attribute; no setter changes
 * it later.
 */
package com.peldetia.ffdog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.ffdog.R;

/**
 * 标题栏
 *
 * @see com.peldetia.ffdog.view
 */
public class ItemBarView extends RelativeLayout {
    private final TextView titleTV;

    public ItemBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.itembar, this, true);
        titleTV = (TextView) view.findViewById(R.id.title_tv);
        // Reads the attributes declared for ItemBarView from attrs; an absent text attribute
        // yields a null string.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemBarView);
        // Recycle only after reading.
        titleTV.setText(typedArray.getString(R.styleable.ItemBarView_text));
        typedArray.recycle();
    }
}
