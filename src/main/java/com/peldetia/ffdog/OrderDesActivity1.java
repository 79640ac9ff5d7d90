/*
 * Shows the details of the order that Session holds as current. It builds the screen by appending
 * four inflated sections to one LinearLayout, then picks which action buttons to show from the
 * order's pay and ship status. The section builders are what assign the buttons and countdown
 * views, so initData must run before any listener or visibility call. downTime measures a two-hour
 * window from the payment time and either shows a fixed elapsed time or starts a CountDownTimer,
 * which the confirm handler and onDestroy cancel. Clicks call Order's static network methods with
 * BctClientCallback handlers, or open other screens whose results come back through
 * onActivityResult and grey out the matching button.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderProduct;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;
import net.sourceforge.gallarel.Constants;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class OrderDesActivity1 extends BaseActivity implements View.OnClickListener{
    /**
     * Container that initData fills top to bottom: title section, one row per product, consignee
     * section, money section.
     */
    private LinearLayout ll;
    private Button gopay_bt;
    private Button cancel_order;
    private Button confirm_bt;
    /**
     * Read from Session in onCreate and used by nearly every method; onActivityResult also updates
     * its refund fields in place.
     */
    private Order order;
    private TextView downtime_tv;

    private Button contact_bt;
    private Button refund_bt;
    private TextView downtimeText;
    private LinearLayout downtime_ll;
    /**
     * Comment button of the first product row, set in addProducts; it stays null when the order
     * has no products, which onActivityResult checks.
     */
    private Button goCommentBT;
    private List<OrderProduct> products;

    /**
     * Codes compared with order.getRefund_status(); NONE means no refund has been started.
     */
    private int REFUND_STATUS_NONE = 0;//无退款

    /**
     * Non-null only when downTime reached its live countdown branch; the confirm handler and
     * onDestroy cancel it.
     */
    private CountDownTimer countDownTimer;//时间倒计时

    private int REFUND_STATUS_REQUEST = 1;//申请退款
    private int REFUND_STATUS_CONFIRM = 2;//退款成功
    private int REFUND_STATUS_CANCEL = 3;//取消退款
    private int REFUND_STATUS_DENIAL = 4;//拒绝退款
    private int REFUND_STATUS_ING = 5;//退款中
    /**
     * Matched by exact string equality against order.getShip_status_name() to decide whether the
     * comment button appears.
     */
    private final String SHIP_FINISH_STATUS  = "收货确认";
    /**
     * Request code for RefundCauseActivity; a result code of 1 means a refund was requested.
     */
    private int REQUST_CODE_REFUND = 0;
    private final int PAY_REQUEST_CODE = 11;
    /**
     * Also used as the success result code for the comment screen, which is started with request
     * code 10.
     */
    private final int PAY_RESULT_CODE = 11;
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The current order must already be set in Session; a null here fails on the next
                // line.
                order = Session.getInstance().getCurrentOrder();
                products = order.getProducts();
                getActionBar().setTitle("订单详情");
                setContentView(R.layout.activity_grad_detail);
                ll = (LinearLayout) findViewById(R.id.ll);
                // Must come before the listener calls below, since gopay_bt, confirm_bt,
                // contact_bt, cancel_order and refund_bt are only assigned inside these builders.
                initData();
                gopay_bt.setOnClickListener(this);
                cancel_order.setOnClickListener(this);
                confirm_bt.setOnClickListener(this);
                contact_bt.setOnClickListener(this);
                refund_bt.setOnClickListener(this);
                // Unpaid shows pay and cancel; paid and shipped adds confirm to contact and
                // refund; paid and unshipped shows contact and refund; every other state only gets
                // the countdown area.
                if(order.getPay_status() == Constants.PAYMENT_STATUS_UNPAYED){
                    gopay_bt.setVisibility(View.VISIBLE);
                    cancel_order.setVisibility(View.VISIBLE);
                }else if(order.getShip_status() == Constants.SHIPPING_STATUS_SHIPPED && order.getPay_status() == Constants.PAYMENT_STATUS_PAYED){//待收货
                    contact_bt.setVisibility(View.VISIBLE);
                    confirm_bt.setVisibility(View.VISIBLE);
                    refund_bt.setVisibility(View.VISIBLE);
                    refundStatus();
                    downTime();
                }else if(order.getShip_status()==Constants.SHIPPING_STATUS_UNSHIPPED && order.getPay_status() == Constants.PAYMENT_STATUS_PAYED){//待发货
                    contact_bt.setVisibility(View.VISIBLE);
                    refund_bt.setVisibility(View.VISIBLE);
                    refundStatus();
                    downTime();
                }else {
                    downTime();
                }
                // Fetches the order info with a default callback, so the response does not change
                // this screen.
                readed(order.getId());
    }


    private void initData() {
        addTitle(ll);
        addProducts(ll);
        addConsignee(ll);
        addMoney(ll);
    }

    private void readed(int id) {
        Order.getOrderInfo(id, new BctClientCallback());
    }


    private void refundStatus() {
        int refund_status = order.getRefund_status();
        if(refund_status != REFUND_STATUS_NONE){
            refund_bt.setEnabled(false);
            refund_bt.setBackgroundColor(Color.LTGRAY);
        }
    }

    private void downTime() {

        // Order times are in seconds; the 1000L literal makes each product a long in milliseconds.
        long payTime =order.getPay_time()*1000L;
        long receivedTime = order.getShip_received_time()*1000L;
        long refundTime = order.getRefund_time()*1000L;
        long curTime = System.currentTimeMillis();
        // Two hours in milliseconds: 7,200,000.
        long countTime = 2*60*60*1000;


        // Time left in the window, e.g. paid 30 minutes ago gives 7,200,000 − 1,800,000 =
        // 5,400,000 ms.
        long residueTime = countTime -(curTime-payTime);

        // How long after payment the order was received; a zero received time makes this negative,
        // so the check below skips it.
        long finishTime = receivedTime - payTime;

        long refundEndTime = refundTime - payTime;
        downtime_ll.setVisibility(View.VISIBLE);

        // Refund time wins over receipt time; either is shown as a fixed duration only if it is
        // positive and within two hours, e.g. a refund 90 minutes after payment shows 01:30:00.
        if(refundEndTime <= countTime && refundEndTime > 0){
            showFinishTime(refundEndTime);
        }else if(finishTime <= countTime && finishTime > 0){
            showFinishTime(finishTime);
        }else if(residueTime < 2000){
            downtimeText.setVisibility(View.GONE);
            downtime_tv.setText("已完成");
        }else if(residueTime >countTime){
            downtime_tv.setText("时间有误");
        } else {
            // Ticks once a second from the remaining time; onTick formats the remaining
            // milliseconds as a clock in GMT so no local zone offset is added, and the two-hour
            // cap keeps HH from wrapping.
            countDownTimer = new CountDownTimer(residueTime, 1000) {
                public void onTick(long millisUntilFinished) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    String hms = formatter.format(millisUntilFinished);
                    downtime_tv.setText(hms);
                }

                public void onFinish() {
                    downtime_tv.setText("已完成");
                    cancel();
                }
            }.start();
        }
    }

    /**
     * Formats a duration in milliseconds as HH:mm:ss in GMT, e.g. 5,400,000 becomes 01:30:00, puts
     * it in downtimeText and marks the state as finished.
     */
    private void showFinishTime(long finishTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String time = formatter.format(finishTime);
        downtimeText.setText(time);
        downtime_tv.setText("已完成");
    }

    @Override
        public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:
                finish();
                break;
            // Passes the group serial and id to the payment screen and closes this one, so Back
            // does not return to a stale unpaid view.
            case R.id.gopay_bt:
                Intent intent = new Intent(OrderDesActivity1.this, PayDetailsActivity.class);
                intent.putExtra("group_sn", order.getGroup_sn());
                intent.putExtra("group_id", order.getGroup_id());
                startActivity(intent);
                finish();
                break;
            case R.id.cancel_order:
                cancelorder();
                break;
            case R.id.confirm_bt:
                // Confirms receipt on the server; on success confirm and refund are greyed out, a
                // running countdown is frozen at the time elapsed since payment, and the praise
                // dialog opens.
                Order.receivedOrder(order.getId(), new BctClientCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        confirm_bt.setEnabled(false);
                        confirm_bt.setBackgroundColor(Color.LTGRAY);

                        refund_bt.setEnabled(false);
                        refund_bt.setBackgroundColor(Color.LTGRAY);

                        // Only a live countdown is replaced; a fixed time already shown stays as
                        // it is.
                        if(countDownTimer != null){
                            countDownTimer.cancel();
                            showFinishTime(System.currentTimeMillis() - order.getPay_time()*1000L);
                        }
                        showPriase();
                        Toast.makeText(OrderDesActivity1.this, "确认成功", Toast.LENGTH_SHORT).show();
                        MainActivity.setHasOrder(true);

                    }

                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(OrderDesActivity1.this, message, Toast.LENGTH_SHORT).show();
                    }
                });

                break;
            case R.id.contact_bt:
                Intent dialIntent = new Intent();
                dialIntent.setAction(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the sender's number filled in; it does not
                // place the call itself.
                dialIntent.setData(Uri.parse("tel:" + order.getSender_telephone()));
                startActivity(dialIntent);
                break;
            case R.id.refund_bt:
                Intent refundIt = new Intent(OrderDesActivity1.this, RefundCauseActivity.class);
                refundIt.putExtra("id", order.getId());
                // The result returns to onActivityResult under REQUST_CODE_REFUND.
                startActivityForResult(refundIt, REQUST_CODE_REFUND);
                break;
        }
    }

    /**
     * The positive button hands the dialog to praise, whose success handler dismisses it; the
     * negative button dismisses it at once.
     */
    private void showPriase() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("给订单点赞");
        builder.setMessage("给送货员点个赞把!我们会加油的!");
        builder.setPositiveButton("点赞", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                praise(order.getId(), dialog);
            }
        });
        builder.setNegativeButton("残忍拒绝",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Cancels by group serial rather than order id; on success it shows a toast and closes this
     * screen.
     */
    private void cancelorder() {
        if(order==null)
            Toast.makeText(getApplicationContext(),"服务器忙",Toast.LENGTH_SHORT).show();
        else
        Order.cancelOrder(order.getGroup_sn(), new BctClientCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });
    }

    /**
     * Shows a progress dialog from onStart to onFinish around the praise request; failures show
     * the server message.
     */
    private void praise(int id, final DialogInterface dialog) {
        Order.praise(id, new BctClientCallback(){
            @Override
            public void onStart() {
                WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, OrderDesActivity1.this);
            }

            @Override
            public void onFinish() {
                WizardAlertDialog.getInstance().closeProgressDialog();
            }

            @Override
            public void onSuccess(Object obj) {
                Toast.makeText(OrderDesActivity1.this, "点赞成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(OrderDesActivity1.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addTitle(LinearLayout ll) {
        View view =  View.inflate(this, R.layout.order_details_item_top1, null);
        TextView order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
        TextView order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
        TextView order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
        TextView payModel = (TextView) view.findViewById(R.id.payModel);
        TextView shop_name_tv = (TextView) view.findViewById(R.id.shop_name_tv);
        StringBuffer sb = new StringBuffer();
        // Joins pay status name and ship status name, plus the refund status name when a refund
        // exists, each separated by two spaces.
        sb.append(order.getPay_status_name()).append("  ").append(order.getShip_status_name());
        if(order.getRefund_status()>REFUND_STATUS_NONE){
            sb.append("  ").append(order.getRefund_status_name());
        }
        order_atatus_tv.setText(sb.toString());
        order_sn_tv.setText(order.getSn());
        order_time_tv.setText(order.getAdd_time_format());
        payModel.setText(order.getPay_name());
        // Reads the first product, so an order with no products throws here.
        shop_name_tv.setText("店铺名称："+order.getProducts().get(0).getSupplier_name());
        // The pay and confirm buttons live in this section, so these fields are set here for
        // onCreate to use.
        gopay_bt = (Button) view.findViewById(R.id.gopay_bt);
        confirm_bt = (Button) view.findViewById(R.id.confirm_bt);
        ll.addView(view);
    }

    /**
     * Inflates one row per product and appends each to the container in list order.
     */
    private void addProducts(LinearLayout ll) {
        List<OrderProduct> products = order.getProducts();
        int i = 0 ;
        for (OrderProduct p:products){
            View view =  View.inflate(this, R.layout.order_details_item_conten, null);
            TextView  product_name_tv = (TextView)  view.findViewById(R.id.product_name_tv);
            TextView  product_num_tv = (TextView)  view.findViewById(R.id.product_num_tv);
            TextView  product_price_tv = (TextView)  view.findViewById(R.id.product_price_tv);
            ImageView indent_img = (ImageView)  view.findViewById(R.id.indent_img);
            Button gocomment_bt = (Button)  view.findViewById(R.id.gocomment_bt);
            // only the first product gets the comment button
            if(i<=0){
                goCommentBT = gocomment_bt;
                // Shown only when the ship status name matches SHIP_FINISH_STATUS and the first
                // product has no comments yet; the click opens CommentActivity with request code
                // 10.
                if(order.getShip_status_name().equals(SHIP_FINISH_STATUS) && p.getCommentsCount()==0){
                    gocomment_bt.setVisibility(View.VISIBLE);
                    gocomment_bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderDesActivity1.this, CommentActivity.class);
                            intent.putExtra("order_id",order.getId());
                            // Uses the field list, whose first item is the same product as this
                            // row.
                            intent.putExtra("p_id",OrderDesActivity1.this.products.get(0).getId()) ;
                            startActivityForResult(intent, 10);
                        }
                    });
                }
            }
            i++;
            product_name_tv.setText(p.getName());
            // Concatenating with an empty string makes the quantity text, so setText does not read
            // the int as a resource id.
            product_num_tv.setText("" + (p.getQty()));
            // Formats the price in the device locale's currency.
            product_price_tv.setText(NumberFormat.getCurrencyInstance().format((p.getPrice())));
            ImageLoader.getInstance().displayImage(p.getThumbnail().getMedium(), indent_img, Options.getListOptions());
            ll.addView(view);
        }
    }

    private void addConsignee(LinearLayout ll) {
        View view =  View.inflate(this, R.layout.order_details_item_bottom1, null);
        TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
        TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);
        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView sender_name_tv = (TextView) view.findViewById(R.id.sender_name_tv);
        TextView sender_phone_tv = (TextView) view.findViewById(R.id.sender_phone_tv);
        // Removes every occurrence of that literal text from the address before showing it.
        String address = order.getAddress().replace("中国", "");
        address_tv.setText(address);
        phone_tv.setText(order.getTelephone());
        name_tv.setText(order.getConsignee());
        // A shipping id of 0 hides the sender fields, though their text is still filled in below.
        if(order.shipping_id == 0){
            sender_name_tv.setVisibility(View.GONE);
            sender_phone_tv.setVisibility(View.GONE);
        }
        sender_name_tv.setText(order.getSender_name());
        sender_phone_tv.setText(order.getSender_telephone());
        // The contact button belongs to this section, so its field is assigned here.
        contact_bt = (Button) view.findViewById(R.id.contact_bt);
        ll.addView(view);
    }

    private void addMoney(LinearLayout ll) {
        NumberFormat currency = NumberFormat.getCurrencyInstance();
        View view =  View.inflate(this, R.layout.order_details_item_totle1, null);
        TextView products_total_tv = (TextView) view.findViewById(R.id.products_total_tv);
        TextView send_free_tv = (TextView) view.findViewById(R.id.send_free_tv);
        TextView total_tv = (TextView) view.findViewById(R.id.total_tv);
        // Assigns cancel_order, refund_bt and the three countdown views, which onCreate,
        // refundStatus and downTime use after initData.
        cancel_order = (Button) view.findViewById(R.id.cancel_order);
        refund_bt = (Button) view.findViewById(R.id.refund_bt);

        downtime_tv = (TextView) view.findViewById(R.id.downtime_tv);
        downtime_ll = (LinearLayout) view.findViewById(R.id.downtime_ll);
        downtimeText = (TextView) view.findViewById(R.id.downtimeText);
        products_total_tv.setText(currency.format(order.getProduct_amount()));
        send_free_tv.setText(currency.format(order.getShipping_fee()));
        total_tv.setText(currency.format(order.amount));
        ll.addView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A requested refund greys out the button and updates the order's refund status and name
        // in memory, so later reads of the order see the request.
        if(REQUST_CODE_REFUND == requestCode && resultCode == 1){
            refund_bt.setText("已申请");
            refund_bt.setEnabled(false);
            refund_bt.setBackgroundColor(Color.LTGRAY);
            order.setRefund_status(REFUND_STATUS_REQUEST);
            order.setRefund_status_name("申请退款");
        }else if(requestCode == PAY_REQUEST_CODE &&  resultCode ==PAY_RESULT_CODE ){
            gopay_bt.setEnabled(false);
            gopay_bt.setText("已支付");
            gopay_bt.setBackgroundColor(Color.LTGRAY);
        }else if(requestCode == 10 &&  resultCode ==PAY_RESULT_CODE &&goCommentBT!=null){
            goCommentBT.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown would go on ticking into this screen's views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
