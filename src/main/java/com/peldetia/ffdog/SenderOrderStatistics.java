/*
 * Shows order counts by state. onCreate binds seven TextViews from the statistics layout and then
 * calls getOrderStatistics, which requests an Info object. On success, each count from that Info
 * is written into its matching view.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.ffdog.sdk.Info;

public class SenderOrderStatistics extends BaseActivity {

    private TextView no_pay_tv;
    private TextView no_ship_tv;
    private TextView no_recive_tv;
    private TextView finish_tv;
    private TextView no_comment_tv;
    private TextView sender_no_ship_tv;
    private TextView sender_finish_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_tatistics_activity);
        getActionBar().setTitle("订单统计");

        no_ship_tv = (TextView)findViewById(R.id.no_ship_tv);
        no_pay_tv = (TextView)findViewById(R.id.no_pay_tv);
        no_recive_tv = (TextView)findViewById(R.id.no_recive_tv);
        finish_tv = (TextView)findViewById(R.id.finish_tv);
        no_comment_tv = (TextView)findViewById(R.id.no_comment_tv);
        sender_no_ship_tv = (TextView)findViewById(R.id.sender_no_ship_tv);
        sender_finish_tv = (TextView)findViewById(R.id.sender_finish_tv);

        getOrderStatistics();
    }


    /**
     * The views must be bound before this request is made, because the success callback writes to
     * all seven of them.
     */
    private void getOrderStatistics(){
        Info.getOrderStatistics(new BctClientCallback(){
            @Override
            public void onSuccess(Object result) {
                Info info = (Info)result;
                no_ship_tv.setText(info.getNo_ship());
                no_pay_tv.setText(info.getNo_pay());
                no_recive_tv.setText(info.getNo_recive());
                finish_tv.setText(info.getFinish());
                no_comment_tv.setText(info.getNo_comment());
                sender_no_ship_tv.setText(info.getSender_no_ship());
                sender_finish_tv.setText(info.getSender_finish());
            }
            // A failure is ignored, so the views keep the text the layout gave them.
            @Override
            public void onFailure(String msg) {

            }
        });
    }
}
