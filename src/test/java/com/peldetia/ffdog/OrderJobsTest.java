/*
 * Drives the buyer's order screens and the order sdk calls against a fresh stub backend for each
 * test, then checks what the screens show and what the server's Store holds. Each test starts
 * logged in as a newly registered buyer. The helpers build state through the same sdk calls the
 * app makes: order fills the cart and checks it out, deliver walks through grabbing, sender
 * confirmation, payment and optional shipping, and login switches to another customer. Screens are
 * built one by one with Robolectric, so a result from one screen is passed to another by hand with
 * receiveResult.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.peldetia.common.BctClient;
import com.peldetia.common.Session;
import com.peldetia.ffdog.sdk.Comment;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderGroup;
import com.peldetia.ffdog.sdk.SenderOrder;
import com.peldetia.ffdog.sdk.Shopcart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;
import stubserver.Store;

/** The buyer's orders: lists, detail, cancel, receive and praise, refund, comment; the sender's refund review. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	/**
	 * The buyer is registered in setUp, and every helper that acts as the sender logs back in with
	 * these.
	 */
	static final String BUYER_PHONE = "13900000007", BUYER_PASSWORD = "secret7";
	/** The seeded sender, bound to shops 1 and 2. */
	static final String SENDER_PHONE = "13800000001", SENDER_PASSWORD = "123456";

	/**
	 * Held so store() can read the backend's state and markPaid can change it directly.
	 */
	private ShopServer server;
	/**
	 * Used as the context for every intent the tests build.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		server = AppDriver.startBackend();
		main = AppDriver.startApp();
		// Registering also logs in, so each test begins acting as this buyer.
		register(BUYER_PHONE, BUYER_PASSWORD);
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	@Test
	public void myOrdersListEveryOrderAndEachCounterItsOwnAndATapOpensTheDetail() {
		// Products 1×2 and 7×1 check out as one group, which the list shows as two unpaid orders
		// of ¥59.80 and ¥19.80. Product 3×1 becomes the ¥30.00 order, which is 25.00 of goods plus
		// 5.00 delivery.
		OrderGroup unpaid = order(1, 2, 7, 1);
		OrderGroup sent = order(3, 1);
		deliver(sent, true);

		AllOrderAcrivity all = open(AllOrderAcrivity.class, new Intent(main, AllOrderAcrivity.class));
		// Three rows: the two orders of the unpaid group and the one order of the shipped group.
		ListView lv = rows(all, 3);
		String shown = AppDriver.texts(lv);
		for (Order o : unpaid.getOrders()) {
			assertTrue(shown, shown.contains(o.getSn()));
		}
		assertTrue(shown, shown.contains("未付款  未发货\n¥59.80"));
		assertTrue(shown, shown.contains("未付款  未发货\n¥19.80"));
		assertTrue(shown, shown.contains("已付款  发货中\n¥30.00"));
		AppDriver.waitFor(() -> AppDriver.showsPicture(lv.getChildAt(0).findViewById(R.id.order_iv)));

		// Only the two unpaid orders fall under this counter, and exactly one order is waiting to
		// be received.
		rows(classify("待付款", "unpayed"), 2);
		OrderClassifyActivity toReceive = classify("待收货", "unreceive");
		ListView one = rows(toReceive, 1);
		assertEquals("待收货", toReceive.getActionBar().getTitle());

		// The only to-receive row is the shipped order, so its detail names the sender and his
		// phone and splits out the fee.
		shadowOf(one).performItemClick(0);
		OrderDesActivity1 detail = AppDriver.next(toReceive, OrderDesActivity1.class);
		String page = AppDriver.texts(detail.getWindow().getDecorView());
		Order o = sent.getOrders().get(0);
		assertTrue(page, page.contains("店铺名称：江汉鲜果铺\n订单状态：\n已付款  发货中\n订单编号：\n" + o.getSn()));
		assertTrue(page, page.contains("支付方式：\n支付宝"));
		assertTrue(page, page.contains("周黑鸭鸭脖 200g\n数量：\n1"));
		assertTrue(page, page.contains("收货地址：\n湖北省武汉市江汉区新华路1号\n送货员小王\n13800000001"));
		assertTrue(page, page.contains("商品金额：\n$25.00\n配送费：\n$5.00\n实付金额：\n$30.00"));
	}

	@Test
	public void anUnpaidOrderGoesToPaymentOrIsCancelled() {
		OrderGroup group = order(1, 1);
		Order o = group.getOrders().get(0);
		// An unpaid order offers only pay and cancel.
		OrderDesActivity1 detail = detailFromAll(0);
		assertShown(detail, R.id.gopay_bt, R.id.cancel_order);
		assertHidden(detail, R.id.confirm_bt, R.id.refund_bt, R.id.contact_bt);

		detail.findViewById(R.id.gopay_bt).performClick();
		// The pay screen is checked only through its intent. The intent carries the group's sn and
		// id, not the order's.
		Intent pay = shadowOf(detail).getNextStartedActivity();
		assertEquals(PayDetailsActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(group.getGroup_sn(), pay.getStringExtra("group_sn"));
		assertEquals(group.getId(), pay.getIntExtra("group_id", 0));

		// A second detail is opened because the first one has already started the pay screen.
		OrderDesActivity1 again = detailFromAll(0);
		again.findViewById(R.id.cancel_order).performClick();
		AppDriver.waitFor(again::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertTrue(store().groups.get(group.getId()).cancelled);
		assertEquals(Store.ORDER_CANCELED, store().orders.get(o.getId()).orderStatus);
		// After the group is cancelled, its orders no longer appear in my order list at all.
		assertTrue(((List<?>) AppDriver.call(cb -> Order.MyOrderList(cb))).isEmpty());
	}

	@Test
	public void aDeliveredOrderIsConfirmedAndTheSenderPraised() {
		OrderGroup group = order(3, 2);
		// Shipped, so the order waits to be received.
		deliver(group, true);
		Order o = group.getOrders().get(0);
		OrderClassifyActivity list = classify("待收货", "unreceive");
		shadowOf(rows(list, 1)).performItemClick(0);
		OrderDesActivity1 detail = AppDriver.next(list, OrderDesActivity1.class);
		assertShown(detail, R.id.contact_bt, R.id.confirm_bt, R.id.refund_bt);
		assertHidden(detail, R.id.gopay_bt, R.id.cancel_order);

		detail.findViewById(R.id.contact_bt).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		detail.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(() -> "确认成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once receipt is confirmed, confirm and refund stay visible but are disabled.
		assertFalse(detail.findViewById(R.id.confirm_bt).isEnabled());
		assertFalse(detail.findViewById(R.id.refund_bt).isEnabled());
		Store.Order held = store().orders.get(o.getId());
		assertEquals(Store.SHIP_RECEIVED, held.shipStatus);

		// The praise question appears after the confirmation. Its positive button sends the like.
		AlertDialog praise = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("给送货员点个赞把!我们会加油的!", shadowOf(praise).getMessage().toString());
		praise.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(praise.isShowing());
		assertTrue(held.praised);
		Store.Customer sender = store().customers.get(1);
		assertEquals(1, sender.likes);
		// The sender's balance has gone from the seeded 30 to 35, which is this order's 5.00
		// delivery fee.
		assertEquals(35.0, sender.balance, 0.001);
		// The received order now counts as finished.
		rows(classify("已完成", "finish"), 1);
	}

	@Test
	public void aRefundAskedFromThePaidOrdersDetailIsHeldAndShown() {
		OrderGroup group = order(7, 1);
		// Paid but not shipped, so the order sits under 待发货 and confirm is hidden.
		deliver(group, false);
		Order o = group.getOrders().get(0);
		OrderClassifyActivity list = classify("待发货", "unship");
		shadowOf(rows(list, 1)).performItemClick(0);
		OrderDesActivity1 detail = AppDriver.next(list, OrderDesActivity1.class);
		assertShown(detail, R.id.contact_bt, R.id.refund_bt);
		assertHidden(detail, R.id.confirm_bt, R.id.gopay_bt, R.id.cancel_order);

		detail.findViewById(R.id.refund_bt).performClick();
		// The refund button starts a screen for a result, and the intent names the order by its
		// id.
		Intent asked = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(o.getId(), asked.getIntExtra("id", 0));
		RefundCauseActivity cause = open(RefundCauseActivity.class, asked);
		((EditText) cause.findViewById(R.id.cause_et)).setText("买错了");
		cause.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(cause::isFinishing);
		// The cause screen was built apart from the detail, so its result is handed to the detail
		// by hand. The success toast is awaited only after that.
		shadowOf(detail).receiveResult(asked, shadowOf(cause).getResultCode(), shadowOf(cause).getResultIntent());
		AppDriver.waitFor(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));

		Store.Order held = store().orders.get(o.getId());
		assertEquals(Store.REFUND_REQUEST, held.refundStatus);
		assertEquals("买错了", held.remark);
		Button refund = (Button) detail.findViewById(R.id.refund_bt);
		assertEquals("已申请", refund.getText().toString());
		assertFalse(refund.isEnabled());
		// The list row now shows the pending refund after the ship status.
		String shown = AppDriver.texts(rows(classify("待发货", "unship"), 1));
		assertTrue(shown, shown.contains("未发货  申请退款"));
	}

	@Test
	public void aCommentOnAReceivedOrdersProductIsStoredAndListedForTheProduct() {
		OrderGroup group = order(9, 1, 10, 1);
		deliver(group, true);
		Order o = group.getOrders().get(0);
		// Receipt is confirmed through the sdk, which puts the order under 待评论.
		AppDriver.call(cb -> Order.receivedOrder(o.getId(), cb));
		OrderClassifyActivity list = classify("待评论", "uncomment");
		shadowOf(rows(list, 1)).performItemClick(0);
		OrderDesActivity1 detail = AppDriver.next(list, OrderDesActivity1.class);
		detail.findViewById(R.id.gocomment_bt).performClick();
		Intent asked = shadowOf(detail).getNextStartedActivityForResult().intent;
		CommentActivity comment = open(CommentActivity.class, asked);
		((EditText) comment.findViewById(R.id.cause_et)).setText("面很筋道");
		comment.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(comment::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// No data intent is passed. The result code alone is enough for the detail to hide the
		// comment button.
		shadowOf(detail).receiveResult(asked, shadowOf(comment).getResultCode(), null);
		assertHidden(detail, R.id.gocomment_bt);

		@SuppressWarnings("unchecked")
		List<Comment> comments = (List<Comment>) AppDriver.call(cb -> Comment.getComment(9, cb));
		assertEquals(1, comments.size());
		assertEquals("面很筋道", comments.get(0).getContent());
		assertEquals(BUYER_PHONE, comments.get(0).getName());
		// With the comment stored, no order waits for a comment any more.
		assertTrue(((List<?>) AppDriver.call(cb -> Order.MyClassifyOrderList("uncomment", cb))).isEmpty());
	}

	@Test
	public void theSenderAgreesToOneRefundAndRefusesAnother() {
		OrderGroup first = order(1, 1);
		deliver(first, false);
		OrderGroup second = order(2, 1);
		deliver(second, false);
		// Both refunds are asked as the buyer before the test switches to the sender who reviews
		// them.
		for (OrderGroup g : new OrderGroup[] { first, second }) {
			AppDriver.call(cb -> Order.refund(g.getOrders().get(0).getId(), "不要了", cb));
		}
		login(SENDER_PHONE, SENDER_PASSWORD);

		org.robolectric.android.controller.ActivityController<RefundOrder> page =
				Robolectric.buildActivity(RefundOrder.class, new Intent(main, RefundOrder.class)).setup();
		RefundOrder refunds = page.get();
		ListView lv = rows(refunds, 2);
		shadowOf(lv).performItemClick(0);
		ReFundDetailAcitity review = AppDriver.next(refunds, ReFundDetailAcitity.class);
		// The list's order is not asserted, so the order carried in the intent identifies which
		// refund is reviewed.
		Order asked = (Order) review.getIntent().getSerializableExtra("order");
		assertTrue(AppDriver.texts(review.getWindow().getDecorView()).contains("申请退款  未发货  申请退款"));
		review.findViewById(R.id.agree).performClick();
		AppDriver.waitFor(review::isFinishing);
		Store.Order agreed = store().orders.get(asked.getId());
		assertEquals(Store.REFUND_CONFIRM, agreed.refundStatus);
		// Agreeing sets both the refund status and the pay status to refunded.
		assertEquals(Store.PAY_REFUND_SUCCESS, agreed.payStatus);

		// Pausing and resuming makes the page ask again. The agreed refund drops out, leaving one
		// row in the same ListView.
		page.pause().resume();
		rows(refunds, 1);
		shadowOf(lv).performItemClick(0);
		ReFundDetailAcitity other = AppDriver.next(refunds, ReFundDetailAcitity.class);
		other.findViewById(R.id.refuse).performClick();
		AppDriver.waitFor(other::isFinishing);
		Store.Order refused = store().orders.get(((Order) other.getIntent().getSerializableExtra("order")).getId());
		assertEquals(Store.REFUND_DENIAL, refused.refundStatus);
		// A refused refund leaves the order paid.
		assertEquals(Store.PAY_PAYED, refused.payStatus);
		// After both reviews, no refund is pending.
		assertTrue(((List<?>) AppDriver.call(cb -> Order.getRefundOrderList(cb))).isEmpty());
	}

	// ---- the rules those jobs rest on ----

	@Test
	public void eachOrderCallIsRefusedOutsideTheStateItNeeds() {
		// The calls are tried in the order the states arise: unpaid, paid but not shipped,
		// shipped, received. Each refusal's message is the backend's.
		OrderGroup group = order(1, 1);
		int id = group.getOrders().get(0).getId();
		assertEquals("订单未付款", AppDriver.refused(cb -> Order.receivedOrder(id, cb)));
		assertEquals("订单未付款", AppDriver.refused(cb -> Order.refund(id, "x", cb)));
		assertEquals("确认收货后才能点赞", AppDriver.refused(cb -> Order.praise(id, cb)));
		assertEquals("确认收货后才能评论", AppDriver.refused(cb -> Order.comment(id, 1, "好", cb)));

		// Once paid, the group can no longer be cancelled, and receipt still waits for shipping.
		deliver(group, false);
		assertEquals("订单已支付，不能取消", AppDriver.refused(cb -> Order.cancelOrder(group.getGroup_sn(), cb)));
		assertEquals("订单尚未发货", AppDriver.refused(cb -> Order.receivedOrder(id, cb)));

		// Shipping is done as the sender, then the buyer takes over again.
		login(SENDER_PHONE, SENDER_PASSWORD);
		AppDriver.call(cb -> SenderOrder.confirmOrder(id, cb));
		login(BUYER_PHONE, BUYER_PASSWORD);
		AppDriver.call(cb -> Order.receivedOrder(id, cb));
		assertEquals("已确认收货", AppDriver.refused(cb -> Order.receivedOrder(id, cb)));
		assertEquals("已确认收货，不能退款", AppDriver.refused(cb -> Order.refund(id, "x", cb)));
		// Product 2 is not part of this order of product 1.
		assertEquals("订单中没有该商品", AppDriver.refused(cb -> Order.comment(id, 2, "好", cb)));
		AppDriver.call(cb -> Order.praise(id, cb));
		assertEquals("已经点过赞了", AppDriver.refused(cb -> Order.praise(id, cb)));
		// The refused second praise added no like, and none of the refused refunds changed the
		// refund status.
		assertEquals(1, store().customers.get(1).likes);
		assertEquals(Store.REFUND_NONE, store().orders.get(id).refundStatus);
	}

	@Test
	public void aCommentNeedsTextAndIsTakenOncePerProduct() {
		OrderGroup group = order(9, 1);
		deliver(group, true);
		int id = group.getOrders().get(0).getId();
		AppDriver.call(cb -> Order.receivedOrder(id, cb));
		OrderDesActivity1 detail = detailFromAll(0);
		assertShown(detail, R.id.gocomment_bt);
		detail.findViewById(R.id.gocomment_bt).performClick();
		Intent asked = shadowOf(detail).getNextStartedActivityForResult().intent;

		CommentActivity comment = open(CommentActivity.class, asked);
		// Empty text is refused on the screen itself. The screen stays open and nothing is stored.
		comment.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(comment.isFinishing());
		assertTrue(store().comments.isEmpty());

		((EditText) comment.findViewById(R.id.cause_et)).setText("好吃");
		comment.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(comment::isFinishing);

		// Reopening with the same intent tries a second comment on the same product.
		CommentActivity again = open(CommentActivity.class, asked);
		((EditText) again.findViewById(R.id.cause_et)).setText("再来一次");
		again.findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(() -> "已经评论过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, store().comments.size());
		// A fresh detail still hides the comment button.
		assertHidden(detailFromAll(0), R.id.gocomment_bt);
	}

	@Test
	public void aRefusedRefundCannotBeAskedAgainAndOnlyTheOrdersSenderReviewsIt() {
		OrderGroup group = order(7, 1);
		deliver(group, false);
		int id = group.getOrders().get(0).getId();
		AppDriver.call(cb -> Order.refund(id, "不要了", cb));
		// Registering logs in as a second customer, who is neither the buyer nor the order's
		// sender.
		register("13900000008", "other8");
		assertEquals("无权处理该订单", AppDriver.refused(cb -> Order.confirmRefund(id, cb)));
		// That customer's refund list is empty as well.
		assertTrue(((List<?>) AppDriver.call(cb -> Order.getRefundOrderList(cb))).isEmpty());

		login(SENDER_PHONE, SENDER_PASSWORD);
		AppDriver.call(cb -> Order.declineRefund(id, cb));
		// A declined refund is no longer pending, so it cannot be confirmed.
		assertEquals("没有待处理的退款申请", AppDriver.refused(cb -> Order.confirmRefund(id, cb)));

		login(BUYER_PHONE, BUYER_PASSWORD);
		OrderDesActivity1 detail = detailFromAll(0);
		String page = AppDriver.texts(detail.getWindow().getDecorView());
		assertTrue(page, page.contains("已付款  未发货  拒绝退款"));
		assertShown(detail, R.id.refund_bt);
		// After a refusal the refund button stays visible but disabled, and the backend refuses a
		// second request.
		assertFalse(detail.findViewById(R.id.refund_bt).isEnabled());
		assertEquals("已申请过退款", AppDriver.refused(cb -> Order.refund(id, "还是不要", cb)));
		assertEquals(Store.REFUND_DENIAL, store().orders.get(id).refundStatus);
	}

	@Test
	public void anotherCustomerNeitherSeesNorTouchesMyOrders() {
		OrderGroup group = order(1, 1);
		int id = group.getOrders().get(0).getId();
		register("13900000008", "other8");
		// Registering switched the session, so the list belongs to the newcomer and is empty.
		assertTrue(((List<?>) AppDriver.call(cb -> Order.MyOrderList(cb))).isEmpty());
		assertEquals("无权查看该订单", AppDriver.refused(cb -> Order.getOrderInfo(id, cb)));
		assertEquals("无权操作该订单", AppDriver.refused(cb -> Order.cancelOrder(group.getGroup_sn(), cb)));
		assertEquals("无权操作该订单", AppDriver.refused(cb -> Order.refund(id, "x", cb)));
		// None of the refused calls changed the order.
		assertEquals(Store.ORDER_UNCONFIRMED, store().orders.get(id).orderStatus);
	}

	// ---- screens ----

	<T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the screen through its start-up to resumed, so its views exist and its first
		// requests are sent before this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The list of the screen once it holds n (at least one) rows. */
	static ListView rows(android.app.Activity screen, int n) {
		// RefundOrder keeps its list under lv, and every other order screen keeps it under
		// indent_lv.
		ListView lv = (ListView) screen.findViewById(screen instanceof RefundOrder ? R.id.lv : R.id.indent_lv);
		// Waits for exactly n, so a list that loads more rows never ends the wait. With n of 0 the
		// wait could end before the answer arrives.
		AppDriver.waitFor(() -> lv.getCount() == n);
		// Lays out the rows so that getChildAt and item clicks find views.
		shadowOf(lv).populateItems();
		return lv;
	}

	/** Opens 我的订单 and taps its row. */
	OrderDesActivity1 detailFromAll(int row) {
		AllOrderAcrivity all = open(AllOrderAcrivity.class, new Intent(main, AllOrderAcrivity.class));
		// Waits until the tapped row exists before clicking.
		AppDriver.waitFor(() -> ((ListView) all.findViewById(R.id.indent_lv)).getCount() > row);
		shadowOf((ListView) all.findViewById(R.id.indent_lv)).performItemClick(row);
		return AppDriver.next(all, OrderDesActivity1.class);
	}

	static void assertShown(android.app.Activity screen, int... ids) {
		for (int id : ids) {
			// The resource's name is the failure message, so a failing check names the view.
			assertEquals(screen.getResources().getResourceEntryName(id), View.VISIBLE, screen.findViewById(id).getVisibility());
		}
	}

	static void assertHidden(android.app.Activity screen, int... ids) {
		for (int id : ids) {
			// Hidden here means GONE; INVISIBLE fails the check.
			assertEquals(screen.getResources().getResourceEntryName(id), View.GONE, screen.findViewById(id).getVisibility());
		}
	}

	Store store() {
		return server.store();
	}

	/** The order list the my page opens from one of its counters. */
	OrderClassifyActivity classify(String title, String type) {
		Intent intent = new Intent(main, OrderClassifyActivity.class);
		intent.putExtra("title", title);
		// The list's type goes under the key stutas, and the title becomes the action bar title.
		intent.putExtra("stutas", type);
		return Robolectric.buildActivity(OrderClassifyActivity.class, intent).setup().get();
	}

	/**
	 * The sender's side and the payment, through the calls the app makes: the buyer publishes the
	 * group for grabbing, the seeded sender grabs, the buyer confirms him, the payment notification
	 * arrives, and (when shipped) the sender confirms delivery. Ends logged in as the buyer.
	 */
	void deliver(OrderGroup group, boolean shipped) {
		AppDriver.call(cb -> GrabOrder.generate(group.getId(), cb));
		login(SENDER_PHONE, SENDER_PASSWORD);
		@SuppressWarnings("unchecked")
		List<GrabOrder> open = (List<GrabOrder>) AppDriver.call(cb -> GrabOrder.getList(cb));
		// Collects the id each grab returns under grad_id. optInt gives 0 if the answer lacks it.
		List<Integer> grads = new ArrayList<Integer>();
		// Every open grab the sender sees is grabbed, not only this group's.
		for (GrabOrder g : open) {
			JSONObject r = (JSONObject) AppDriver.call(cb -> GrabOrder.grab(g.getGrabId(), cb));
			grads.add(r.optInt("grad_id"));
		}
		login(BUYER_PHONE, BUYER_PASSWORD);
		for (int grad : grads) {
			// The buyer confirms the sender for each grab.
			AppDriver.call(cb -> GrabOrder.confirmSender(grad, cb));
		}
		// The payment arrives through the server directly and must report true, or the state the
		// test needs was not reached.
		assertTrue(server.markPaid(group.getGroup_sn(), "支付宝"));
		if (shipped) {
			login(SENDER_PHONE, SENDER_PASSWORD);
			// Each order of the group is confirmed as delivered.
			for (Order o : group.getOrders()) {
				AppDriver.call(cb -> SenderOrder.confirmOrder(o.getId(), cb));
			}
			login(BUYER_PHONE, BUYER_PASSWORD);
		}
	}

	/** Registers and logs in as RegisterActivity and LoginActivity do. */
	static Customer register(String phone, String password) {
		AppDriver.call(cb -> Customer.smsCode(phone, cb));
		// The sms code is read back from the backend for the register purpose.
		AppDriver.call(cb -> Customer.register(phone, AppDriver.smsCode("register", phone), password, cb));
		return login(phone, password);
	}

	static Customer login(String phone, String password) {
		Customer c = (Customer) AppDriver.call(cb -> Customer.login(phone, password, cb));
		// Session and the client's uid are both set, so screens built afterwards and sdk calls
		// made afterwards act as this customer.
		Session.getInstance().setCustomer(c);
		BctClient.getInstance().setUid(c.getId());
		return c;
	}

	/** Puts products (id, qty pairs) in the cart and orders the whole cart as ShopCartFragment does. */
	static OrderGroup order(int... productQty) {
		// The arguments are read two at a time. An odd count throws on the last product's missing
		// quantity.
		for (int i = 0; i < productQty.length; i += 2) {
			int id = productQty[i], qty = productQty[i + 1];
			AppDriver.call(cb -> Shopcart.addCart(id, qty, cb));
		}
		// A new address is added on every call, using the logged-in customer's name and phone.
		CustomerAddress address = (CustomerAddress) AppDriver.call(cb -> CustomerAddress.addAddress("中国湖北省武汉市江汉区新华路1号",
				Session.getInstance().getCustomer().getName(), Session.getInstance().getCustomer().getTelephone(), cb));
		// Only the address id is given. The other arguments are null or 0.
		return (OrderGroup) AppDriver.call(cb -> Order.generateOrder(null, address.getId(), null, 0, 0, cb));
	}
}
