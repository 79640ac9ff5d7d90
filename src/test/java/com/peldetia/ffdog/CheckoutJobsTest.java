/*
 * Drives the app's checkout screens under Robolectric against a local ShopServer, and checks both
 * what the screens show and what its Store holds. Each test logs a fresh buyer in with loggedIn,
 * fills the cart through the find tab and shop screen with fillCart, then taps through the
 * address, red-packet, order, sender and pay screens. Screens started for a result are reached
 * with AppDriver.next, and their results are handed back with giveBack. Direct sdk calls made as
 * another customer go through call, which always switches the client back to buyerId afterwards.
 * Every test starts and stops the backend, so no Store data carries over between tests.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.ffdog.fragment.NullCartFragment;
import com.peldetia.ffdog.fragment.ShopCartFragment;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.sdk.RedPacket;
import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.sdk.ShopcartProduct;
import com.peldetia.ffdog.sdk.Supplier;
import com.peldetia.pay.PayActivity;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;
import stubserver.Store;

/** The checkout jobs: cart, address and red packet in the cart, order, pay details, sender choice, pay. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

	/**
	 * One account per test: the buyer is registered with these values, and they are also written
	 * to the saved login so the app logs in by itself.
	 */
	private static final String PHONE = "13900000002", PASSWORD = "abc123";

	/**
	 * The backend the app talks to; tests also read and write its Store directly to check results
	 * or set up data the app cannot create.
	 */
	private ShopServer server;
	private Store store;
	/**
	 * Set by loggedIn; call restores the client to this id, and backendCart and backendAddresses
	 * filter on it.
	 */
	private int buyerId;
	/** The app's main screen, once loggedIn started it. */
	private MainActivity app;

	/**
	 * Starts a new backend before every test, so each one sees only its own buyer, cart and
	 * orders.
	 */
	@Before
	public void setUp() {
		server = AppDriver.startBackend();
		store = server.store();
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	@Test
	public void cartShowsLinesChangesQuantitiesAndDeletesToTheEmptyPage() {
		// With no saved address, the cart's extra row shows no address.
		MainActivity main = loggedIn(null);
		fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ShopCartFragment cart = fillCart(main, "汉口便民超市", "洪山菜薹 500g");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		TextView total = (TextView) cart.getView().findViewById(R.id.total_tv);
		// Three children are two product lines plus the trailing address and red-packet row, which
		// is why only the start of the text is compared.
		AppDriver.waitFor(() -> lines.getChildCount() == 3);
		String shown = AppDriver.texts(lines);
		assertTrue(shown, shown.startsWith("赣南脐橙 2.5kg\n¥29.90\n−\n1\n+\n洪山菜薹 500g\n¥8.50\n−\n1\n+\n"));
		// 29.90 + 8.50 = 38.40.
		assertEquals("¥38.40", total.getText().toString());
		// Waits for the first line's product picture, so the later clicks act on a fully bound
		// row.
		AppDriver.waitFor(() -> AppDriver.showsPicture(row(lines, 0).findViewById(R.id.shop_iv)));

		row(lines, 0).findViewById(R.id.add_bt).performClick();
		// The orange line doubled: 2 × 29.90 + 8.50 = 68.30, and the backend cart below shows qty
		// 2.
		AppDriver.waitFor(() -> total.getText().toString().equals("¥68.30"));
		assertEquals("2", text(row(lines, 0), R.id.shop_num_tv));
		assertEquals("[赣南脐橙 2.5kg×2, 洪山菜薹 500g×1]", backendCart());
		row(lines, 0).findViewById(R.id.Subtract_bt).performClick();
		AppDriver.waitFor(() -> total.getText().toString().equals("¥38.40"));
		assertEquals("[赣南脐橙 2.5kg×1, 洪山菜薹 500g×1]", backendCart());
		// − stops at one.
		row(lines, 0).findViewById(R.id.Subtract_bt).performClick();
		// Waits for the list to be laid out again before reading the quantity, which must still be
		// 1 both on screen and in the backend.
		AppDriver.waitFor(() -> lines.getChildCount() == 3);
		assertEquals("1", text(row(lines, 0), R.id.shop_num_tv));
		assertEquals("[赣南脐橙 2.5kg×1, 洪山菜薹 500g×1]", backendCart());

		// Row 1 is the second product; the delete only happens once the dialog's button is
		// pressed.
		row(lines, 1).findViewById(R.id.delete_ibt).performClick();
		confirm("删除");
		AppDriver.waitFor(() -> lines.getChildCount() == 2);
		assertEquals("[赣南脐橙 2.5kg×1]", backendCart());
		assertEquals("¥29.90", total.getText().toString());
		// Deleting the last line replaces the cart fragment with NullCartFragment, so the wait
		// checks the fragment type, not the row count.
		row(lines, 0).findViewById(R.id.delete_ibt).performClick();
		confirm("删除");
		AppDriver.waitFor(() -> MainActivity.getmCurrentFragment() instanceof NullCartFragment
				&& MainActivity.getmCurrentFragment().getView() != null);
		assertEquals("[]", backendCart());
		assertTrue(AppDriver.texts(MainActivity.getmCurrentFragment().getView()).contains("购物车是空的"));
	}

	@Test
	public void cartAddressRowPicksOrAddsAnAddressAndRedPacketRowLowersTheTotal() {
		MainActivity main = loggedIn(null);
		// Receives a packet from activity 1 as the buyer, through the sdk rather than the UI.
		call(buyerId, cb -> RedPacket.receivePacket(1, cb));
		ShopCartFragment cart = fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		TextView total = (TextView) cart.getView().findViewById(R.id.total_tv);
		// One product line plus the address and red-packet row.
		AppDriver.waitFor(() -> lines.getChildCount() == 2);

		// The address row: the buyer has none yet, adds one from the picker's menu, then picks it.
		row(lines, 1).findViewById(R.id.select_address_rl).performClick();
		SelectAddress picker = AppDriver.next(main, SelectAddress.class);
		// The picker's menu opens the add-address screen; the buyer has no addresses yet.
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		AddAdressActivity add = AppDriver.next(picker, AddAdressActivity.class);
		((EditText) add.findViewById(R.id.buyer_et)).setText("张三");
		((EditText) add.findViewById(R.id.phone_et)).setText("13911112222");
		((EditText) add.findViewById(R.id.address_et)).setText("武汉市江汉区新华路1号");
		// The view argument is unused by the test, so null is passed.
		add.save(null);
		AppDriver.waitFor(add::isFinishing);
		// Hands the add screen's result to the picker, which then reloads its list.
		giveBack(picker, add);
		ListView addresses = (ListView) picker.findViewById(R.id.address_lv);
		// Count covers the loaded data and child count covers layout; both must be 1 before the
		// row can be clicked.
		AppDriver.waitFor(() -> addresses.getCount() == 1 && addresses.getChildCount() == 1);
		assertEquals("张三\n13911112222\n武汉市江汉区新华路1号\n", AppDriver.texts(addresses));
		// Picking the address finishes the picker, and its result fills the cart row.
		addresses.performItemClick(addresses.getChildAt(0), 0, 0);
		giveBack(main, picker);
		assertEquals("武汉市江汉区新华路1号", text(row(lines, 1), R.id.address_tv));
		assertEquals("张三", text(row(lines, 1), R.id.receiver_tv));
		assertEquals("[张三 13911112222 武汉市江汉区新华路1号]", backendAddresses());

		// The red-packet row: the unused packets of the buyer, one worth less than the total is chosen.
		SelectedRedPacketActivity packets = pickPacket(main, lines);
		// pickPacket has already clicked the first packet; this checks it is the 5.00 one.
		assertTrue(AppDriver.texts(packets.findViewById(R.id.red_packet_lv)).contains("¥5.00"));
		giveBack(main, packets);
		// 29.90 − 5.00 = 24.90.
		AppDriver.waitFor(() -> total.getText().toString().equals("¥24.90"));
		assertEquals("¥5.00", text(row(lines, 1), R.id.packet_tv));
	}

	@Test
	public void createOrderTurnsTheCartIntoOneOrderPerShopWithTheAddressAndRedPacket() {
		// Buyer with saved address and packet, two shops, packet applied, order created.
		PayDetailsActivity details = orderFromCart().get();
		// A single checkout creates exactly one group, so the first value is it.
		Store.Group group = store.groups.values().iterator().next();
		assertEquals(group.sn, details.getIntent().getStringExtra("group_sn"));
		assertEquals(group.id, details.getIntent().getIntExtra("group_id", 0));
		assertEquals("李四 13933334444 武汉市江岸区解放大道1号", group.consignee + " " + group.telephone + " " + group.address);
		assertEquals(5.0, group.couponMoney, 0);
		List<String> orders = new ArrayList<String>();
		// One order per shop; " 待抢" is appended when the Store holds an open grab entry for that
		// order.
		for (int id : group.orderIds) {
			Store.Order o = store.orders.get(id);
			orders.add(store.suppliers.get(o.supplierId).name + ":" + o.lines.get(0).name + "×" + o.lines.get(0).qty
					+ (store.grabEntries.values().stream().anyMatch(e -> e.orderId == o.id && e.open) ? " 待抢" : ""));
		}
		assertEquals("[江汉鲜果铺:赣南脐橙 2.5kg×1 待抢, 汉口便民超市:洪山菜薹 500g×1 待抢]", orders.toString());
		// Creating the order empties the backend cart and clears the red packet kept in the
		// Session.
		assertEquals("[]", backendCart());
		assertNull(Session.getInstance().getRedPacket());
		// Back on the main screen, the cart tab shows the empty-cart page.
		app.findViewById(R.id.shopping_cart).performClick();
		AppDriver.waitFor(() -> MainActivity.getmCurrentFragment() instanceof NullCartFragment
				&& MainActivity.getmCurrentFragment().isVisible());
		assertTrue(AppDriver.texts(MainActivity.getmCurrentFragment().getView()).contains("购物车是空的"));
	}

	@Test
	public void withNoAddressPickedTheTypedAddressIsSavedBeforeTheOrderAndAnEmptyOneIsRefused() {
		MainActivity main = loggedIn(null);
		ShopCartFragment cart = fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		AppDriver.waitFor(() -> lines.getChildCount() == 2);
		// No saved address and nothing typed: the order is refused with a toast and no group is
		// made.
		cart.getView().findViewById(R.id.created_order_bt).performClick();
		assertEquals("请填写收货地址", ShadowToast.getTextOfLatestToast());
		assertTrue(store.groups.isEmpty());

		((EditText) row(lines, 1).findViewById(R.id.address_tv)).setText("武汉市江汉区新华路1号");
		cart.getView().findViewById(R.id.created_order_bt).performClick();
		PayDetailsActivity details = AppDriver.next(main, PayDetailsActivity.class);
		// The typed address is saved first, with the buyer's phone used as both name and
		// telephone.
		assertEquals("[13900000002 13900000002 武汉市江汉区新华路1号]", backendAddresses());
		Store.Group group = store.groups.values().iterator().next();
		assertEquals("武汉市江汉区新华路1号", group.address);
		assertEquals(group.sn, details.getIntent().getStringExtra("group_sn"));
	}

	@Test
	public void payDetailsShowTheGroupOpenAnOrderAndChooseItsSenderAndRefusePayWithoutOne() {
		// The controller is kept so the screen can be paused and resumed later to reload.
		ActivityController<PayDetailsActivity> screen = orderFromCart();
		PayDetailsActivity details = screen.get();
		ListView rows = (ListView) details.findViewById(R.id.pay_details_lv);
		TextView total = (TextView) details.findViewById(R.id.total_tv);
		// Two order rows plus the red-packet row.
		AppDriver.waitFor(() -> rows.getChildCount() == 3);
		Store.Group group = store.groups.values().iterator().next();
		// Orders are read in the group's own order, which matches the rows on screen.
		Store.Order first = store.orders.get(group.orderIds.get(0)), second = store.orders.get(group.orderIds.get(1));
		assertEquals("李四 13933334444 武汉市江岸区解放大道1号",
				text(details, R.id.receiver_tv) + " " + text(details, R.id.phone_tv) + " " + text(details, R.id.address_tv));
		assertEquals("店铺：\n江汉鲜果铺\n订单金额：\n¥29.90\n订单号：\n" + first.sn + "\n查看订单内容\n选择送货人\n", AppDriver.texts(row(rows, 0)));
		assertEquals("店铺：\n汉口便民超市\n订单金额：\n¥8.50\n订单号：\n" + second.sn + "\n查看订单内容\n选择送货人\n", AppDriver.texts(row(rows, 1)));
		assertEquals("红包：¥5.00\n", AppDriver.texts(row(rows, 2)));
		// 29.90 + 8.50 − 5.00 = 33.40.
		assertEquals("¥33.40", total.getText().toString());

		// A row's details.
		row(rows, 0).findViewById(R.id.desc).performClick();
		PayContentDetailActivity content = AppDriver.next(details, PayContentDetailActivity.class);
		View contentRoot = content.findViewById(R.id.ll);
		AppDriver.waitFor(() -> AppDriver.texts(contentRoot).contains("赣南脐橙 2.5kg"));
		String shown = AppDriver.texts(contentRoot);
		assertTrue(shown, shown.contains(first.sn) && shown.contains("店铺名称：江汉鲜果铺") && shown.contains("李四")
				&& shown.contains("武汉市江岸区解放大道1号"));

		// The seeded sender grabs the first order; the buyer chooses him.
		grabAs(1, first.id);
		// The grab is made through the sdk as sender 1, then the buyer opens the sender choice for
		// that row.
		row(rows, 0).findViewById(R.id.select_sender).performClick();
		SelectSenderActivity choice = AppDriver.next(details, SelectSenderActivity.class);
		ListView senders = (ListView) choice.findViewById(R.id.lv);
		// A header row plus the one sender who grabbed the order.
		AppDriver.waitFor(() -> senders.getChildCount() == 2);
		shown = AppDriver.texts(senders);
		// Before following, he is listed under the "other senders" header with his 5.00 freight.
		assertTrue(shown, shown.startsWith("其他送货人\n送货员小王\n") && shown.contains("运费:5.00") && shown.contains("已抢单"));
		// Once he follows the buyer he is one of the buyer's own senders (帮兄): the menu's refresh shows it.
		call(1, cb -> Sender.followEmployer(buyerId, cb));
		// The refresh menu item reloads the list without leaving the screen.
		choice.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		AppDriver.waitFor(() -> AppDriver.texts(senders).startsWith("我的帮兄\n送货员小王\n"));
		// Position 1 skips the header row at position 0.
		senders.performItemClick(senders.getChildAt(1), 1, 0);
		AppDriver.waitFor(choice::isFinishing);
		// Choosing him is checked in the Store directly: the order's shippingId becomes his id.
		assertEquals(1, first.shippingId);
		giveBack(details, choice);
		// Pause and resume make the details screen reload the group from the backend.
		screen.pause().resume();
		// The first order now carries 5.00 freight: 29.90 + 5.00 = 34.90, and the total is 34.90 +
		// 8.50 − 5.00 = 38.40.
		AppDriver.waitFor(() -> total.getText().toString().equals("¥38.40") && rows.getChildCount() == 3);
		shown = AppDriver.texts(row(rows, 0));
		assertTrue(shown, shown.contains("订单金额：\n¥34.90\n") && shown.contains("送货人：\n送货员小王\n运费：\n¥5.00\n"));

		// The second order has no sender yet: pay is refused.
		details.findViewById(R.id.payment_bt).performClick();
		assertEquals("请选择送货人", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void payShowsTheSumsAndAlipayAndWechatAnswerUnpaidUnlessTheTestSaysPaid() {
		ActivityController<PayDetailsActivity> screen = orderFromCart();
		PayDetailsActivity details = screen.get();
		Store.Group group = store.groups.values().iterator().next();
		// Sender 1 grabs every order and the buyer confirms him through the sdk, skipping the
		// sender screen.
		for (int orderId : group.orderIds) {
			int grab = grabAs(1, orderId);
			call(buyerId, cb -> GrabOrder.confirmSender(grab, cb));
		}
		screen.pause().resume();
		TextView detailsTotal = (TextView) details.findViewById(R.id.total_tv);
		// Two freights of 5.00: 38.40 + 10.00 − 5.00 = 43.40.
		AppDriver.waitFor(() -> detailsTotal.getText().toString().equals("¥43.40"));
		details.findViewById(R.id.payment_bt).performClick();
		PayActivity pay = AppDriver.next(details, PayActivity.class);
		// Opening pay finishes the details screen.
		assertTrue(details.isFinishing());
		// Goods 38.40, freight 10.00, red packet 5.00, total 43.40.
		assertEquals(group.sn + "\n¥38.40\n¥10.00\n¥5.00\n¥43.40\n", text(pay, R.id.order_code) + "\n" + text(pay, R.id.product_total)
				+ "\n" + text(pay, R.id.send_free) + "\n" + text(pay, R.id.red_tv) + "\n" + text(pay, R.id.order_total) + "\n");

		// With answerPaid false the pay answers unpaid, shown as a failure dialog.
		pay.findViewById(R.id.alipay).performClick();
		AppDriver.waitFor(() -> "支付失败".equals(latestDialogMessage()));
		// Dismissing and resetting means the next wait can only succeed on a new dialog, not on
		// this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		pay.findViewById(R.id.wxpay).performClick();
		AppDriver.waitFor(() -> "支付失败".equals(latestDialogMessage()));
		// A failed pay leaves every order of the group unpaid in the Store.
		for (int orderId : group.orderIds) {
			assertEquals(Store.PAY_UNPAYED, store.orders.get(orderId).payStatus);
		}
		assertEquals("请选择支付方式", text(pay, R.id.pay_title_tv));

		// The flag is static, so the finally restores it even if the wait fails, keeping it out of
		// later tests.
		PayTask.answerPaid = true;
		try {
			pay.findViewById(R.id.alipay).performClick();
			AppDriver.waitFor(() -> text(pay, R.id.pay_title_tv).equals("支付成功"));
		} finally {
			PayTask.answerPaid = false;
		}
		assertEquals(View.VISIBLE, pay.findViewById(R.id.finishBt).getVisibility());
		// After success, the finish button replaces the pay choices.
		assertEquals(View.GONE, pay.findViewById(R.id.alipay).getVisibility());
		pay.findViewById(R.id.finishBt).performClick();
		assertTrue(pay.isFinishing());
	}

	@Test
	public void aRedPacketWorthTheWholeCartCannotBeChosen() {
		MainActivity main = loggedIn(null);
		// A second red-packet activity the operator runs, worth exactly the cart below.
		Store.Activity big = new Store.Activity();
		big.id = 2;
		big.money = 29.9;
		big.start = Store.now() - 60;
		big.end = Store.now() + 86400;
		store.activities.put(big.id, big);
		call(buyerId, cb -> RedPacket.receivePacket(2, cb));
		ShopCartFragment cart = fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		AppDriver.waitFor(() -> lines.getChildCount() == 2);
		// The cart total is 29.90, equal to the packet, so picking it is refused.
		SelectedRedPacketActivity packets = pickPacket(main, lines);
		assertEquals("订单金额不能小于红包金额", ShadowToast.getTextOfLatestToast());
		// The picker stays open and nothing is stored in the Session; the total is unchanged.
		assertFalse(packets.isFinishing());
		assertNull(Session.getInstance().getRedPacket());
		assertEquals("¥29.90", text(cart.getView(), R.id.total_tv));
	}

	@Test
	public void thePickerTakesOnlyAnUnusedRedPacketAndOpensItsTabsWithoutAList() {
		MainActivity main = loggedIn(null);
		call(buyerId, cb -> RedPacket.receivePacket(1, cb));
		// A second packet, spent on an earlier order.
		Store.Packet spent = new Store.Packet();
		spent.id = 2;
		spent.customerId = buyerId;
		spent.activityId = 1;
		spent.money = 2;
		spent.start = Store.now() - 60;
		spent.end = Store.now() + 86400;
		store.packets.put(spent.id, spent);
		// A group that used packet 2 through its couponId, which is what puts that packet under
		// the used tab.
		Store.Group earlier = new Store.Group();
		earlier.id = 1;
		earlier.buyerId = buyerId;
		earlier.couponId = spent.id;
		store.groups.put(earlier.id, earlier);
		ShopCartFragment cart = fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		AppDriver.waitFor(() -> lines.getChildCount() == 2);
		row(lines, 1).findViewById(R.id.select_packet_rl).performClick();
		SelectedRedPacketActivity packets = AppDriver.next(main, SelectedRedPacketActivity.class);
		ListView packetList = (ListView) packets.findViewById(R.id.red_packet_lv);
		AppDriver.waitFor(() -> packetList.getChildCount() > 0);
		// The used tab lists the spent 2.00 packet; clicking it neither selects it nor closes the
		// picker.
		packets.findViewById(R.id.usedTab).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.texts(packetList).contains("¥2.00"));
		packetList.performItemClick(packetList.getChildAt(0), 0, 0);
		assertFalse(packets.isFinishing());
		assertNull(Session.getInstance().getRedPacket());

		// With no network the list never comes; its tabs still open.
		AppDriver.backendDown();
		// The toast count before the tap, so the wait below needs a new toast.
		int toasts = ShadowToast.shownToastCount();
		row(lines, 1).findViewById(R.id.select_packet_rl).performClick();
		SelectedRedPacketActivity offline = AppDriver.next(main, SelectedRedPacketActivity.class);
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		offline.findViewById(R.id.usedTab).performClick();
		AppDriver.idle();
		// The used tab still opens, with an empty list.
		assertEquals(0, ((ListView) offline.findViewById(R.id.red_packet_lv)).getCount());
	}

	@Test
	public void anOrderRefusedForAVanishedAddressKeepsTheCart() {
		// The saved address is selected by the app at login.
		MainActivity main = loggedIn("武汉市江岸区解放大道1号");
		ShopCartFragment cart = fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		AppDriver.waitFor(() -> lines.getChildCount() == 2);
		// The picked address is deleted meanwhile, from another phone.
		store.addresses.clear();
		cart.getView().findViewById(R.id.created_order_bt).performClick();
		// The backend refuses the order; no group is made.
		AppDriver.waitFor(() -> "收货地址不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.groups.isEmpty());
		// The cart was kept: its line can still be deleted, which empties the backend cart.
		row(lines, 0).findViewById(R.id.delete_ibt).performClick();
		confirm("删除");
		AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", backendCart());
	}

	// ---- the way there ----

	/** Makes an sdk call as the customer uid (as his own app would) and waits for its answer; the app then speaks for the buyer again. */
	private Object call(int uid, Consumer<BctClientCallback> request) {
		// Every sdk call speaks for the client's current uid; uid 0 is used before the buyer
		// exists.
		BctClient.getInstance().setUid(uid);
		try {
			return AppDriver.call(request);
		} finally {
			// Restored in finally so the app goes on as the buyer even when the request throws.
			BctClient.getInstance().setUid(buyerId);
		}
	}

	/** The sender grabs the order through the calls of his grab tab; the grab's id. */
	private int grabAs(int senderId, int orderId) {
		// Lists the grab entries sender senderId can see, then grabs the one for orderId.
		for (GrabOrder g : (List<GrabOrder>) call(senderId, GrabOrder::getList)) {
			if (g.order_id == orderId) {
				// The grab's id is read from the answer's "grad_id" key.
				return ((JSONObject) call(senderId, cb -> GrabOrder.grab(g.getGrabId(), cb))).optInt("grad_id");
			}
		}
		// Fails the test when the order is not in the sender's list, for example if it is already
		// taken.
		throw new AssertionError("order " + orderId + " not open to grab");
	}

	/**
	 * Registers a buyer through the sdk calls RegisterActivity makes, saves his account as
	 * LoginActivity does, and starts the app, which logs him in. A saved address is added first
	 * (the call AddAdressActivity makes); the app then selects it at login.
	 */
	private MainActivity loggedIn(String savedAddress) {
		Context context = RuntimeEnvironment.getApplication();
		// The client must be initialised before the sdk calls below.
		BctClient.getInstance().init(context);
		// The sms code is requested as uid 0, then read back from the backend for registration.
		call(0, cb -> Customer.smsCode(PHONE, cb));
		buyerId = ((Customer) call(0, cb -> Customer.register(PHONE, AppDriver.smsCode("register", PHONE), PASSWORD, cb))).getId();
		if (savedAddress != null) {
			// Added as the new buyer, with a fixed name and phone that later tests compare
			// against.
			call(buyerId, cb -> CustomerAddress.addAddress(savedAddress, "李四", "13933334444", cb));
		}
		// Written as the login screen does, so the started app logs itself in.
		context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("userName", PHONE).putString("password", PASSWORD).commit();
		app = AppDriver.startApp();
		// Both customer and cart must be in the Session before the cart and checkout screens can
		// be used.
		AppDriver.waitFor(() -> Session.getInstance().getCustomer() != null && Session.getInstance().getShopcart() != null);
		return app;
	}

	/** Opens the shop from the find tab, adds the products with their buttons, and goes to the cart. */
	private ShopCartFragment fillCart(MainActivity main, String shop, String... products) {
		main.findViewById(R.id.find).performClick();
		// The find list fills only after the shops load; the view may not exist until the tab is
		// shown.
		AppDriver.waitFor(() -> main.findViewById(R.id.find_lv) != null
				&& ((ListView) main.findViewById(R.id.find_lv)).getCount() > 0);
		ListView shops = (ListView) main.findViewById(R.id.find_lv);
		for (int i = 0; i < shops.getCount(); i++) {
			if (((Supplier) shops.getItemAtPosition(i)).getName().equals(shop)) {
				// Clicks by position; the view argument is not needed, so null is passed.
				shops.performItemClick(null, i, i);
			}
		}
		ShopActivity page = AppDriver.next(main, ShopActivity.class);
		ListView list = (ListView) page.findViewById(R.id.product_lv);
		AppDriver.waitFor(() -> list.getCount() > 0);
		TextView total = (TextView) page.findViewById(R.id.total_tv);
		for (String name : products) {
			for (int i = 0; i < list.getCount(); i++) {
				if (((ShopcartProduct) list.getItemAtPosition(i)).getName().equals(name)) {
					// Remembers the shop's total so the wait below knows this add was processed
					// before the next one.
					String before = total.getText().toString();
					// A row is built through the adapter, so products that are scrolled off screen
					// can still be bought.
					list.getAdapter().getView(i, null, list).findViewById(R.id.buy_btn).performClick();
					AppDriver.waitFor(() -> !total.getText().toString().equals(before));
				}
			}
		}
		// Going to pay switches the main screen to the cart fragment.
		page.findViewById(R.id.goPay_bt).performClick();
		AppDriver.waitFor(() -> MainActivity.getmCurrentFragment() instanceof ShopCartFragment
				&& MainActivity.getmCurrentFragment().getView() != null);
		return (ShopCartFragment) MainActivity.getmCurrentFragment();
	}

	/** Taps the cart's red-packet row and picks the first packet the picker lists. */
	private static SelectedRedPacketActivity pickPacket(MainActivity main, ListView lines) {
		// The address and red-packet row is always the last one in the cart list.
		row(lines, lines.getCount() - 1).findViewById(R.id.select_packet_rl).performClick();
		SelectedRedPacketActivity packets = AppDriver.next(main, SelectedRedPacketActivity.class);
		ListView packetList = (ListView) packets.findViewById(R.id.red_packet_lv);
		AppDriver.waitFor(() -> packetList.getChildCount() > 0);
		// Picks the first packet; on success the picker finishes and giveBack must carry its
		// result.
		packetList.performItemClick(packetList.getChildAt(0), 0, 0);
		return packets;
	}

	/**
	 * A buyer whose saved address the app selects at login, with the red packet received, fills his
	 * cart from two shops, chooses the packet and creates the order: the pay details screen.
	 */
	private ActivityController<PayDetailsActivity> orderFromCart() {
		MainActivity main = loggedIn("武汉市江岸区解放大道1号");
		call(buyerId, cb -> RedPacket.receivePacket(1, cb));
		fillCart(main, "江汉鲜果铺", "赣南脐橙 2.5kg");
		ShopCartFragment cart = fillCart(main, "汉口便民超市", "洪山菜薹 500g");
		ListView lines = (ListView) cart.getView().findViewById(R.id.shoping_lv);
		TextView total = (TextView) cart.getView().findViewById(R.id.total_tv);
		AppDriver.waitFor(() -> lines.getChildCount() == 3);
		// With two product lines, the address row is at index 2.
		assertEquals("武汉市江岸区解放大道1号", text(row(lines, 2), R.id.address_tv));
		giveBack(main, pickPacket(main, lines));
		AppDriver.waitFor(() -> total.getText().toString().equals("¥33.40"));
		cart.getView().findViewById(R.id.created_order_bt).performClick();
		// A one-element array, because the lambda can only assign to a variable through an
		// effectively final reference.
		Intent[] started = new Intent[1];
		// Robolectric records started activities instead of running them, so the pay details
		// screen is built from the captured intent.
		AppDriver.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(PayDetailsActivity.class.getName(), started[0].getComponent().getClassName());
		// setup() runs the screen through create, start and resume.
		return Robolectric.buildActivity(PayDetailsActivity.class, started[0]).setup();
	}

	/** The finished screen's result goes back to the one that started it for a result. */
	private static void giveBack(Activity to, Activity finished) {
		// Only a finished screen has a result to hand back.
		assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
		// Delivers the finished screen's result code and data to to, as if it had started that
		// screen for a result.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Lets the work queued by the result run before the test reads the screen.
		AppDriver.idle();
	}

	/** The shown row of the list at position. */
	private static View row(ListView list, int position) {
		// getChildAt counts visible children, so the first visible position is subtracted; a row
		// scrolled off screen gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " not shown", row);
		return row;
	}

	private static String text(Activity screen, int id) {
		// Searches the whole window, so views in any of the screen's layouts are found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Presses the button of the shown alert dialog that carries this label. */
	private static void confirm(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		// Tries positive, negative and neutral in turn and presses the first whose label matches.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(label)) {
				dialog.getButton(which).performClick();
				// Lets the button's work run before the test goes on.
				AppDriver.idle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog is showing, so a wait does not match one that was already dismissed.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The buyer's cart as the backend holds it: product×qty. */
	private String backendCart() {
		List<String> lines = new ArrayList<String>();
		// Reads the Store directly, bypassing the app, and keeps only this buyer's lines.
		for (Store.CartLine line : store.cart.values()) {
			if (line.customerId == buyerId) {
				lines.add(store.products.get(line.productId).name + "×" + line.qty);
			}
		}
		return lines.toString();
	}

	private String backendAddresses() {
		List<String> list = new ArrayList<String>();
		for (Store.Address a : store.addresses.values()) {
			// Deleted addresses stay in the Store and are skipped here.
			if (a.customerId == buyerId && !a.deleted) {
				list.add(a.name + " " + a.telephone + " " + a.address);
			}
		}
		return list.toString();
	}
}
