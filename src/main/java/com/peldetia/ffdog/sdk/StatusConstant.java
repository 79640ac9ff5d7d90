/*
 * Integer codes for three separate status groups: payment, shipping and order. Each group counts
 * from 0, so the same number means different things in each group. For example, 2 is PAYED for
 * payment, SHIPPED for shipping and CANCELED for order, so a code must be compared only within its
 * own group.
 */
package com.peldetia.ffdog.sdk;

/**订单，支付，收货相关状态定义
 *
 */
public class StatusConstant {
    public static final int PAYMENT_STATUS_UNPAYED=0;
    public static final int PAYMENT_STATUS_PAYING=1;
    public static final int PAYMENT_STATUS_PAYED=2;
    public static final int SHIPPING_STATUS_UNSHIPPED=0;
    public static final int SHIPPING_STATUS_PREPARING=1;
    public static final int SHIPPING_STATUS_SHIPPED=2;
    public static final int SHIPPING_STATUS_RECEIVED=3;
    public static final int SHIPPING_STATUS_SHIPPED_PART=4;
    public static final int SHIPPING_STATUS_SHIPPED_ING=5;
    public static final int ORDER_STATUS_UNCONFIRMED=0;
    public static final int ORDER_STATUS_CONFIRMED=1;
    public static final int ORDER_STATUS_CANCELED=2;
    public static final int ORDER_STATUS_INVALID=3;
    public static final int ORDER_STATUS_RETURNED=4;
    public static final int ORDER_STATUS_SPLITED=5;
    public static final int ORDER_STATUS_SPLITING_PART=6;
    public static final int ORDER_STATUS_AFTER_SERVICE=7;
}
