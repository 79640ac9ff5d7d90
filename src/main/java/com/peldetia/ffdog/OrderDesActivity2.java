/*
 * Shows one order taken from the Session as a stacked detail page and lets the buyer act on it
 * according to its pay, ship and refund state. onCreate fills the LinearLayout through initData,
 * whose section builders also store the action buttons and countdown views in fields. It then
 * shows buttons by state and fills the two-hour timer row. Clicks call Order's server requests or
 * open the pay, refund, comment and dial screens. onActivityResult updates the buttons when the
 * refund or comment screens report back. The shared order object is read throughout, and its
 * refund status is updated locally after a refund request.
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

public class OrderDesActivity2 extends BaseActivity implements View.OnClickListener {


    private LinearLayout ll;   //主体布局
    private Order order;
    private List<OrderProduct> products;

    private Button confirm_bt;  //确认收货按钮
    private Button refund_bt;  //退款按钮
    private Button goCommentBT;
    private TextView downtime_tv;
    private TextView downtimeText;
    private LinearLayout downtime_ll;
    private Button cancel_order; //取消订单按钮
    private Button gopay_bt; //付款按钮


    private Button contact_bt; //联系卖家按钮
    /**
     * Set only when downTime starts a live countdown and null otherwise, which the confirm handler
     * and onDestroy both check before cancelling.
     */
    private CountDownTimer countDownTimer;
    /**
     * Refund status codes compared with order.getRefund_status(); any value other than
     * REFUND_STATUS_NONE means a refund has already been started.
     */
    private int REFUND_STATUS_NONE = 0; //未退款

    private int REFUND_STATUS_REQUEST = 1; //申请退款
    private int REFUND_STATUS_CONFIRM = 2; //退款完成
    private int REFUND_STATUS_CANCEL = 3; // 取消退款
    private int REFUND_STATUS_DENIAL = 4; //拒绝退款
    private int REFUND_STATUS_ING = 5;//退款进行时
    /**
     * Compared by exact string equality with getShip_status_name() to decide whether the comment
     * button appears, so any other wording from the server keeps it hidden.
     */
    private final String SHIP_FINISH_STATUS = "收货确认"; //已确认收货的发货状态名
    /**
     * Request code for RefundCauseActivity; a result code of 1 coming back with it is treated as a
     * submitted refund.
     */
    private int REQUST_CODE_REFUND = 0;
    /**
     * Pay request and result codes share the value 11, and onActivityResult checks both of them.
     */
    private final int PAY_REQUEST_CODE = 11;
    private final int PAY_RESULT_CODE = PAY_REQUEST_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order must already be stored in the Session; a null order would throw on the next
        // line.
        order = Session.getInstance().getCurrentOrder();
        products = order.getProducts();
        getActionBar().setTitle("订单详情");
        setContentView(R.layout.activity_grad_detail);
        ll = (LinearLayout) findViewById(R.id.ll);
        // initData must run before the listeners below, because it assigns gopay_bt, confirm_bt,
        // cancel_order and refund_bt from the inflated sections.
        initData();
        gopay_bt.setOnClickListener(this);
        cancel_order.setOnClickListener(this);
        confirm_bt.setOnClickListener(this);
        contact_bt.setOnClickListener(this);
        refund_bt.setOnClickListener(this);
        // Unpaid: pay and cancel are offered and no countdown is shown.
        if (order.getPay_status() == Constants.PAYMENT_STATUS_UNPAYED) { //未支付 可以取消或付款
            gopay_bt.setVisibility(View.VISIBLE);
            cancel_order.setVisibility(View.VISIBLE);
        } else {
            //已支付
            if (order.getShip_status() == Constants.SHIPPING_STATUS_SHIPPED && order.getPay_status() == Constants.PAYMENT_STATUS_PAYED) { //全部发货 可联系卖家 确认收货 申请退款

                // Shipped and paid: refundStatus then greys out refund if a refund already exists,
                // and downTime fills the timer row.
                contact_bt.setVisibility(View.VISIBLE);
                confirm_bt.setVisibility(View.VISIBLE);
                refund_bt.setVisibility(View.VISIBLE);
                refundStatus();
                downTime();
            } else if (order.getShip_status() == Constants.SHIPPING_STATUS_UNSHIPPED && order.getPay_status() == Constants.PAYMENT_STATUS_PAYED) { //未发货 可联系卖家 申请退款
                contact_bt.setVisibility(View.VISIBLE);
                refund_bt.setVisibility(View.VISIBLE);
                refundStatus();
                downTime();
            } else {
                // Any other paid and ship combination shows only the timer row, with no action
                // buttons.
                downTime();
            }
        }
        // Requests the order by id once the page is built; see readed.
        readed(order.getId()); //设置为已读
    }

    /**
     * The call order here is the on-screen order of sections; each builder inflates one layout and
     * appends it to ll.
     */
    private void initData() {
        addTitle(ll);
        addProducts(ll);
        addConsignee(ll);
        addMoney(ll);
    }

    /**
     * 设置为已读
     */
    private void readed(int id) {
        // Fetches the order by id through Order.getOrderInfo with a bare BctClientCallback;
        // nothing here reads the response.
        Order.getOrderInfo(id, new BctClientCallback());

    }

    /**
     * 根据状态设置退款按钮显示
     */

    private void refundStatus() {
        int refund_status = order.getRefund_status();
        // A refund can be requested only once, so any status other than none disables the button
        // and greys it.
        if (refund_status != REFUND_STATUS_NONE) { //申请退款后以后 不能再申请退款 退款只能一次
            refund_bt.setEnabled(false);
            refund_bt.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * 计算时间
     */
    private void downTime() {
        // Server times are in seconds, so each one is scaled to milliseconds; a time of 0 stays 0.
        long payTime = order.getPay_time() * 1000L;//支付时间
        long receivedTime = order.getShip_received_time()*1000L;//确认收货
        long refundTime = order.getRefund_time()*1000L;//退款时间
        long curTime = System.currentTimeMillis();
        // The two-hour window in milliseconds, 2 × 3600 × 1000.
        long countTime = 7200000;//2个小时
        // Example: paid 30 minutes ago gives 7200000 − 1800000 = 5400000 ms left, so the timer
        // starts at 01:30:00.
        long residueTime = countTime - (curTime - payTime);
        // Time from payment to receipt or refund; when the receipt or refund time is 0 the
        // difference is negative and its branch is skipped.
        long finishTime = receivedTime-payTime;//确认花费的时间
        long refundEndTime = refundTime - payTime;//退款花费的时间

        downtime_ll.setVisibility(View.VISIBLE);
        // Checks run in order: a refund inside the window wins over a receipt inside the window.
        // Next comes an expired window (under 2 s left), then a pay time in the future (more than
        // the full window left), and only then a live countdown.
        if(refundEndTime<=countTime&&refundEndTime>0){
            showFinishTime(refundEndTime);
        }else if(finishTime<=countTime&&finishTime>0){
            showFinishTime(finishTime);
        } else if (residueTime < 2000) {
            // Hides the elapsed-time label so that only the done text shows.
            downtimeText.setVisibility(View.GONE);
            downtime_tv.setText("已完成");

        } else if (residueTime > countTime) {
            downtime_tv.setText("时间有误");
        } else {
            // Ticks every second; formatting in GMT makes the millisecond count print as a
            // duration rather than as a local clock time.
            countDownTimer
                    = new CountDownTimer(residueTime, 1000) {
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
     * 显示完成时间的方法
     * @param finishTime
     */
    private void showFinishTime(long finishTime){
        // Uses the same GMT formatting as the countdown, so 5400000 ms prints as 01:30:00;
        // durations of 24 hours or more wrap around.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String time = formatter.format(finishTime);
        downtimeText.setText(time);
        downtime_tv.setText("已完成");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gopay_bt:
                // Opens payment with the group sn and group id, then closes this screen.
                Intent intent = new Intent(this, PayDetailsActivity.class);
                intent.putExtra("group_sn", order.getGroup_sn());
                intent.putExtra("group_id", order.getGroup_id()); //生成订单成功后返回的group_id
                startActivity(intent);
                finish();
                break;

            case R.id.cancel_order:
                cancelorder();
                break;
            case R.id.contact_bt:
                // Opens the dialer prefilled with the sender's number; the user still has to place
                // the call.
                Intent dialIntent = new Intent();
                dialIntent.setAction("android.intent.action.DIAL");
                dialIntent.setData(Uri.parse("tel:" + order.getSender_telephone()));
                startActivity(dialIntent);
                break;
            case R.id.back_iv:
                finish();
                break;
            case R.id.confirm_bt:
                // Confirms receipt on the server; the buttons change only after the server reports
                // success.
                Order.receivedOrder(order.getId(), new BctClientCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        // After receipt, confirm and refund are both locked.
                        confirm_bt.setEnabled(false);
                        confirm_bt.setBackgroundColor(Color.LTGRAY);
                        refund_bt.setEnabled(false);
                        refund_bt.setBackgroundColor(Color.LTGRAY);

                        // A running countdown is stopped and replaced with the time elapsed from
                        // payment until now.
                        if(countDownTimer!= null){
                            countDownTimer.cancel();
                            showFinishTime(System.currentTimeMillis()-order.getPay_time()*1000L);
                        }
                        showPriase();
                        Toast.makeText(OrderDesActivity2.this, "确认成功", Toast.LENGTH_SHORT).show();
                        MainActivity.setHasOrder(true);
                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the buttons stay as they were and the server's message is
                        // shown.
                        Toast.makeText(OrderDesActivity2.this, message, Toast.LENGTH_SHORT).show();
                    }


                });
                break;
            case R.id.refund_bt:
                Intent refundIt = new Intent(this, RefundCauseActivity.class);
                refundIt.putExtra("id", order.getId());
                // The result comes back to onActivityResult under REQUST_CODE_REFUND.
                startActivityForResult(refundIt, REQUST_CODE_REFUND);
                break;

        }
    }

    /**
     * Asks the user to like the order; the positive button hands the dialog to praise, so it
     * closes only when the request succeeds.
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
     * Cancels the whole order group by its group_sn and closes the screen on success; a failure
     * only reaches the base callback, with no toast here.
     */
    private void cancelorder() {
        if (order == null) {
            Toast.makeText(getApplicationContext(), "服务器忙", Toast.LENGTH_SHORT).show();
        } else {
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

    }

    private void praise(int id, final DialogInterface dialog) {
        Order.praise(id, new BctClientCallback() {
            @Override
            public void onStart() {
                // The progress dialog stays up from the start of the request until it finishes,
                // whatever the outcome.
                WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, OrderDesActivity2.this);
            }

            @Override
            public void onFinish() {
                WizardAlertDialog.getInstance().closeProgressDialog();
            }

            @Override
            public void onSuccess(Object obj) {
                Toast.makeText(OrderDesActivity2.this, "点赞成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                // A failure keeps the like dialog open so the user can try again or refuse.
                Toast.makeText(OrderDesActivity2.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the header from the pay and ship status names, plus the refund name when a refund
     * exists, along with sn, time, pay name and supplier. It also stores gopay_bt and confirm_bt
     * from this layout.
     */
    private void addTitle(LinearLayout ll) {
        View view = View.inflate(this, R.layout.order_details_item_top1, null);
        TextView order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
        TextView order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
        TextView order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
        TextView payModel = (TextView) view.findViewById(R.id.payModel);
        TextView shop_name_tv = (TextView) view.findViewById(R.id.shop_name_tv);

        StringBuffer sb = new StringBuffer();
        sb.append(order.getPay_status_name());
        sb.append("  ");
        sb.append(order.getShip_status_name());
        if (order.getRefund_status() > REFUND_STATUS_NONE) {
            sb.append("  ");
            sb.append(order.getRefund_status_name());
        }

        order_atatus_tv.setText(sb.toString());
        order_sn_tv.setText(order.getSn());
        order_time_tv.setText(order.getAdd_time_format());
        payModel.setText(order.getPay_name());
        // Needs at least one product; get(0) would throw on an empty list.
        shop_name_tv.setText("店铺名称：" + order.getProducts().get(0).getSupplier_name());
        gopay_bt = (Button) view.findViewById(R.id.gopay_bt);
        confirm_bt = (Button) view.findViewById(R.id.confirm_bt);
        ll.addView(view);

    }

    /**
     * Inflates one row per product; only the first row keeps its detail block and may show the
     * comment button.
     */
    private void addProducts(LinearLayout ll) {
        List<OrderProduct> products = order.getProducts();
        int i = 0;
        for (final OrderProduct product : products) {
            View view = View.inflate(this, R.layout.order_details_item_conten, null);
            TextView product_name_tv = (TextView) view.findViewById(R.id.product_name_tv);
            TextView product_num_tv = (TextView) view.findViewById(R.id.product_num_tv);
            TextView product_price_tv = (TextView) view.findViewById(R.id.product_price_tv);
            ImageView indent_img = (ImageView) view.findViewById(R.id.indent_img);
            Button gocomment_bt = (Button) view.findViewById(R.id.gocomment_bt);
            if (i > 0) {
                view.findViewById(R.id.detail).setVisibility(View.GONE);
            } else {
                // Stored so onActivityResult can hide it after a comment is posted; it stays null
                // if there are no products.
                goCommentBT = gocomment_bt;
                // A comment is offered only when the ship status name equals SHIP_FINISH_STATUS.
                if (order.getShip_status_name().equals(SHIP_FINISH_STATUS)) {
                    gocomment_bt.setVisibility(View.VISIBLE);
                    gocomment_bt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderDesActivity2.this, CommentActivity.class);
                            intent.putExtra("order_id", order.getId());
                            // Always reviews the first product of the order; request code 10 with
                            // result 11 hides the button afterwards.
                            intent.putExtra("p_id", OrderDesActivity2.this.products.get(0).getId());
                            startActivityForResult(intent, 10);
                        }
                    });
                }
            }
            i++;

            product_name_tv.setText(product.getName());
            // The quantity is appended to an empty string so setText receives a String and does
            // not treat the int as a resource id.
            product_num_tv.setText(product.getQty() + "");
            // The price is formatted with the currency of the device locale.
            product_price_tv.setText(NumberFormat.getCurrencyInstance().format(product.getPrice()));
            ImageLoader.getInstance().displayImage(product.getThumbnail().getMedium(), indent_img,
                    Options.getListOptions());

            ll.addView(view);
        }

    }

    private void addConsignee(LinearLayout ll) {
        View view = View.inflate(this, R.layout.order_details_item_bottom1, null);
        TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
        TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);
        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView sender_name_tv = (TextView) view.findViewById(R.id.sender_name_tv);
        TextView sender_phone_tv = (TextView) view.findViewById(R.id.sender_phone_tv);
        // Removes every occurrence of the country name from the address text.
        String address = order.getAddress().replace("中国", "");
        address_tv.setText(address);
        phone_tv.setText(order.getTelephone());
        name_tv.setText(order.getConsignee());
        // A shipping_id of 0 hides the sender name and phone views; their text is still set below.
        if(order.shipping_id == 0){
            sender_name_tv.setVisibility(View.GONE);
            sender_phone_tv.setVisibility(View.GONE);
        }
        sender_name_tv.setText(order.getSender_name());
        sender_phone_tv.setText(order.getSender_telephone());
        // contact_bt comes from this block, so addConsignee must run before onCreate touches it.
        contact_bt = (Button) view.findViewById(R.id.contact_bt);
        ll.addView(view);

    }

    /**
     * Stores cancel_order, refund_bt and the countdown views, so it must run before onCreate sets
     * listeners or calls downTime.
     */
    private void addMoney(LinearLayout ll) {
        NumberFormat currency = NumberFormat.getCurrencyInstance();
        View view = View.inflate(this, R.layout.order_details_item_totle1, null);
        TextView products_total_tv = (TextView) view.findViewById(R.id.products_total_tv);
        TextView send_free_tv = (TextView) view.findViewById(R.id.send_free_tv);
        TextView total_tv = (TextView) view.findViewById(R.id.total_tv);
        cancel_order = (Button) view.findViewById(R.id.cancel_order);
        refund_bt = (Button) view.findViewById(R.id.refund_bt);
        downtime_tv = (TextView) view.findViewById(R.id.downtime_tv);
        downtime_ll = (LinearLayout) view.findViewById(R.id.downtime_ll);
        downtimeText = (TextView) view.findViewById(R.id.downtimeText);
        products_total_tv.setText(currency.format(order.getProduct_amount()));
        send_free_tv.setText(currency.format(order.getShipping_fee()));
        // The total reads the amount field directly rather than a getter.
        total_tv.setText(currency.format(order.amount));
        ll.addView(view);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the refund screen returns 1, the new state is mirrored locally so the button and
        // the order's refund status agree without reloading.
        if (REQUST_CODE_REFUND == requestCode && resultCode == 1) {
            refund_bt.setText("已申请");
            refund_bt.setEnabled(false);
            refund_bt.setBackgroundColor(Color.LTGRAY);
            order.setRefund_status(REFUND_STATUS_REQUEST);
            order.setRefund_status_name("申请退款");

        } else if (requestCode == PAY_REQUEST_CODE && resultCode == PAY_RESULT_CODE) {
            gopay_bt.setEnabled(false);
            gopay_bt.setText("已支付");
            gopay_bt.setBackgroundColor(Color.LTGRAY);
        } else if (requestCode == 10 && resultCode == 11) {
            if (goCommentBT != null)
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
