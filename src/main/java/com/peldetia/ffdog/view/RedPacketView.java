/*
 * Red packet card inflated from view_red_packet whose icon, amount, name, time and state are first
 * taken from XML attributes and can then be replaced by setters. Its only constructor takes an
 * AttributeSet, so it is built from a layout file.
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

public class RedPacketView extends RelativeLayout {


    private final ImageView redPacketIV;
    private final TextView moneyTv;
    private final TextView nameTv;
    private final TextView timeTv;
    private final TextView stateTv;


    public RedPacketView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.view_red_packet, this, true);

        redPacketIV = (ImageView) view.findViewById(R.id.red_packet_iv);
        moneyTv = (TextView) view.findViewById(R.id.packet_money_tv);
        nameTv = (TextView) view.findViewById(R.id.packet_name_tv);
        timeTv = (TextView) view.findViewById(R.id.packet_time_tv);
        stateTv = (TextView) view.findViewById(R.id.state_tv);

        // Attributes absent from the XML give null here, which leaves the image empty and the text
        // blank.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RedPacketView);
        redPacketIV.setImageDrawable(typedArray.getDrawable(R.styleable.RedPacketView_packetIcon));
        moneyTv.setText(typedArray.getString(R.styleable.RedPacketView_money));
        nameTv.setText(typedArray.getString(R.styleable.RedPacketView_packetName));
        timeTv.setText(typedArray.getString(R.styleable.RedPacketView_time));
        stateTv.setText(typedArray.getString(R.styleable.RedPacketView_state));
        // Recycled only after all five values are read, since the array cannot be used afterwards.
        typedArray.recycle();


    }

    public void setIcon(int resId){
        // Takes a drawable resource id, unlike the constructor, which reads a Drawable straight
        // from the attributes.
        redPacketIV.setImageResource(resId);
    }

    public void setMoney(String moneyTv) {
        // The parameter shares the field's name, so this. is what targets the TextView rather than
        // the String.
        this.moneyTv.setText(moneyTv);
    }

    public void setName(String nameTv) {
        this.nameTv.setText(nameTv);
    }

    public void setTime(String timeTv) {
        this.timeTv.setText(timeTv);
    }

    public void setState(String stateTv) {
        this.stateTv.setText(stateTv);
    }
}
