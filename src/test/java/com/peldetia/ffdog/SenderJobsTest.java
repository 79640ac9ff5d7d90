/*
 * Exercises the delivery side of the app from its start against a fresh stub backend per test.
 * This covers becoming a sender, binding shops, grabbing orders, confirming delivery, the sender
 * counters, earnings and withdrawal, the delivery fee and followed employers. Buyers and their
 * orders are built with sdk calls run under a switched client uid through as, which restores the
 * previous uid afterwards. The app itself signs in as the chosen phone from the saved login that
 * startAs writes. Checks read both the screens and the server's Store, and settle and quiet run
 * queued work so lists lay out and late answers arrive before anything is asserted.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldetia.common.BctClient;
import com.peldetia.common.Session;
import com.peldetia.ffdog.fragment.GrabFragment;
import com.peldetia.ffdog.fragment.MyPagerFragment;
import com.peldetia.ffdog.fragment.MySendPagerFragment;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderGroup;
import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.sdk.SenderOrder;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.sdk.Supplier;
import com.peldetia.ffdog.view.ClassifyView;
import com.peldetia.ffdog.view.SelectedBar1;
import com.amap.api.maps2d.MapView;
import com.amap.api.services.geocoder.GeocodeSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.ShopServer;
import stubserver.Store;

/** The sender's jobs, from the app's start against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class SenderJobsTest {

	/** The seeded sender: bound to shops 1 and 2, price 5, balance 30. */
	private static final String SENDER = "13800000001", PASSWORD = "123456";
	/**
	 * Every buyer order made here uses this address, so grab rows, details and the map can be
	 * matched against it.
	 */
	private static final String ADDRESS = "湖北省武汉市江汉区解放大道688号";

	/**
	 * Held so tests can read and change the backend's Store directly.
	 */
	private ShopServer server;

	@Before
	public void setUp() {
		server = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	@Test
	public void becomeSenderOpensTheSenderPageThenAndOnLaterVisits() {
		// The seeded sender signs in, and the my tab must be shown before its entry is tapped.
		MainActivity main = startAs(SENDER);
		main.findViewById(R.id.my).performClick();
		AppDriver.waitFor(() -> shown(MyPagerFragment.getInstance()));

		// No isRegister flag has been saved in this test, so the entry opens the join screen.
		main.findViewById(R.id.my_sender).performClick();
		RegisterSender register = AppDriver.next(main, RegisterSender.class);
		button(register, "确认加入").performClick();
		assertTrue(register.isFinishing());
		// The join screen's result is passed to main by hand, and main then shows the sender page
		// in place of the my page.
		shadowOf(main).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		AppDriver.waitFor(() -> shown(MySendPagerFragment.getInstance()));
		View page = MySendPagerFragment.getInstance().getView();
		AppDriver.waitFor(() -> AppDriver.texts(page).contains("送货员小王"));
		assertTrue(!shown(MyPagerFragment.getInstance()));

		// The back arrow returns to the my page; the entry then opens the sender page at once.
		page.findViewById(R.id.back_iv).performClick();
		AppDriver.waitFor(() -> shown(MyPagerFragment.getInstance()));
		main.findViewById(R.id.my_sender).performClick();
		AppDriver.waitFor(() -> shown(MySendPagerFragment.getInstance()));
		// The second tap started no screen, because the sender page is shown directly.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The system can build the page again when it restores the screen.
		assertNotNull(Fragment.instantiate(main, MySendPagerFragment.class.getName()));
	}

	@Test
	public void grabGuideLeadsANewCustomerToChooseShopsAndHisFee() {
		// id becomes the new sender. The buyer orders product 1 so that an open grab exists at
		// shop 1.
		int id = register("13900000002");
		int buyer = register("13900000003");
		order(buyer, "13900000003", 1);
		MainActivity main = startAs("13900000002");
		main.findViewById(R.id.grab).performClick();
		View tab = main.findViewById(R.id.main_ll);
		// With no bound shop, the grab tab shows the hint and the button to choose shops.
		AppDriver.waitFor(() -> AppDriver.texts(tab).contains("您还没有配送店铺"));

		button(main, "选择配送店铺").performClick();
		MySendActivity shops = AppDriver.next(main, MySendActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.my_send_ls);
		AppDriver.waitFor(() -> list.getCount() == 3);
		// Tapping an unbound shop binds it. The backend then marks the customer as a sender bound
		// to shop 1 only.
		clickRow(list, rowOf(list, "江汉鲜果铺"));
		AppDriver.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		Store.Customer me = server.store().customers.get(id);
		assertTrue(me.sender);
		assertEquals("[1]", me.shops.toString());

		Button next = (Button) shops.findViewById(R.id.set_free_bt);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		// The next button finishes the shop screen as it opens the fee screen.
		assertTrue(shops.isFinishing());
		SendMoney fee = AppDriver.next(shops, SendMoney.class);
		EditText price = (EditText) fee.findViewById(R.id.send_free_tv);
		AppDriver.waitFor(() -> price.getText().length() > 0);
		// The price field is filled in from the backend first, then replaced with 6.
		price.setText("6");
		button(fee, "确定").performClick();
		AppDriver.waitFor(fee::isFinishing);
		assertEquals(6.0, me.senderPrice, 0);
		// A broadcast with this action was sent, and main then switches to the grab tab.
		assertTrue(broadcast("com.ffdog.showgrab"));
		// The grab tab then shows the order open at the shop just bound.
		AppDriver.waitFor(() -> MainActivity.getmCurrentFragment() instanceof GrabFragment
				&& ((ListView) tab.findViewById(R.id.grab_lv)).getCount() == 1);
		// The session's count of bound shops follows the one binding.
		assertEquals(1, Session.getInstance().getCustomer().getBoundSupplierNum());
	}

	@Test
	public void deliveryShopsBindAndUnbindOnATap() {
		MainActivity main = startAs(SENDER);
		main.findViewById(R.id.grab).performClick();
		View tab = main.findViewById(R.id.main_ll);
		AppDriver.waitFor(() -> tab.findViewById(R.id.select_shop) != null);
		tab.findViewById(R.id.select_shop).performClick();
		MySendActivity shops = AppDriver.next(main, MySendActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.my_send_ls);
		AppDriver.waitFor(() -> list.getCount() == 3);
		// The seeded sender is bound to shops 1 and 2, so only the third shop starts unticked.
		assertTrue(checked(list, "江汉鲜果铺"));
		assertTrue(checked(list, "汉口便民超市"));
		assertFalse(checked(list, "武昌粮油店"));
		// Over 1000 m the distance shows in km.
		assertTrue(AppDriver.texts(row(list, rowOf(list, "江汉鲜果铺"))).contains("\n495m\n"));
		// 495 m stays in metres, while 1842 m is shown as 1.842km.
		assertTrue(AppDriver.texts(row(list, rowOf(list, "汉口便民超市"))).contains("\n1.842km\n"));

		Store.Customer me = server.store().customers.get(1);
		clickRow(list, rowOf(list, "武昌粮油店"));
		// Binding shop 3 updates both the backend and the session count, from 2 to 3.
		AppDriver.waitFor(() -> me.shops.contains(3));
		AppDriver.waitFor(() -> Session.getInstance().getCustomer().getBoundSupplierNum() == 3);
		// Tapping a bound shop unbinds it, leaving shops 2 and 3.
		clickRow(list, rowOf(list, "江汉鲜果铺"));
		AppDriver.waitFor(() -> Session.getInstance().getCustomer().getBoundSupplierNum() == 2);
		assertEquals("[2, 3]", me.shops.toString());
		assertFalse(checked(list, "江汉鲜果铺"));
		assertTrue(checked(list, "武昌粮油店"));

		// With no network the tap is refused, and the row shows the shop bound again.
		AppDriver.backendDown();
		// With the backend down, the box unticks at once on the tap, then ticks again once the
		// call is refused.
		clickRow(list, rowOf(list, "武昌粮油店"));
		assertFalse(checked(list, "武昌粮油店"));
		AppDriver.waitFor(() -> checked(list, "武昌粮油店"));
	}

	@Test
	public void grabTakesAnOpenOrderOfABoundShop() {
		int buyer = register("13900000003");
		OrderGroup group = order(buyer, "13900000003", 1);
		int orderId = group.getOrders().get(0).getId();
		MainActivity main = startAs(SENDER);
		main.findViewById(R.id.grab).performClick();
		View tab = main.findViewById(R.id.main_ll);
		AppDriver.waitFor(() -> tab.findViewById(R.id.grab_lv) != null
				&& ((ListView) tab.findViewById(R.id.grab_lv)).getCount() == 1);
		ListView list = (ListView) tab.findViewById(R.id.grab_lv);
		View row = row(list, 0);
		String shown = AppDriver.texts(row);
		// Two of product 1 come to ¥59.80 in goods, and the row shows the shop, the amount and the
		// delivery address.
		assertTrue(shown, shown.contains("江汉鲜果铺") && shown.contains("¥59.80") && shown.contains(ADDRESS));

		// The order picture opens the detail of the grab, which loads the products and address.
		row.findViewById(R.id.order_iv).performClick();
		GradDetailActivity detail = AppDriver.next(main, GradDetailActivity.class);
		View content = detail.findViewById(R.id.ll);
		AppDriver.waitFor(() -> AppDriver.texts(content).contains("赣南脐橙 2.5kg"));
		assertTrue(AppDriver.texts(content).contains(ADDRESS));

		row(list, 0).findViewById(R.id.grabBt).performClick();
		AppDriver.waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
		// The grabbed row leaves the list at once.
		assertEquals(0, list.getCount());
		boolean recorded = false;
		// The record's id is not known, so every grab record is scanned for this order and sender
		// 1.
		for (Store.GrabRecord r : server.store().grabRecords.values()) {
			recorded |= r.orderId == orderId && r.senderId == 1;
		}
		assertTrue(recorded);
	}

	@Test
	public void grabTabWithNoBoundShopShowsTheHintInsteadOfOrders() {
		int buyer = register("13900000004");
		order(buyer, "13900000004", 1);
		// Clearing the seeded sender's shops in the Store leaves the open order at shop 1 outside
		// his reach.
		server.store().customers.get(1).shops.clear();
		MainActivity main = startAs(SENDER);
		main.findViewById(R.id.grab).performClick();
		View tab = main.findViewById(R.id.main_ll);
		AppDriver.waitFor(() -> tab.findViewById(R.id.tttt) != null);
		settle();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tttt).getVisibility());
		assertEquals(0, ((ListView) tab.findViewById(R.id.grab_lv)).getCount());
		// Late answers are waited out first. A toast here would mean the grab list was still
		// requested.
		quiet();
		assertNull("the list was asked for", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deliverConfirmsAnOrderAndMovesItToFinished() {
		// The buyer's order was grabbed by sender 1, confirmed and paid, but not shipped.
		int orderId = deliverable("13900000005");
		MainActivity main = startAs(SENDER);
		View page = senderPage(main);
		page.findViewById(R.id.sender_no_ship).performClick();
		Intent listIntent = started(main);
		// Kept as a controller so the list can be paused and resumed around the detail.
		ActivityController<ShipSendsOrder> listing = Robolectric.buildActivity(ShipSendsOrder.class, listIntent).setup();
		ShipSendsOrder unshipped = listing.get();
		ListView orders = (ListView) unshipped.findViewById(R.id.indent_lv);
		AppDriver.waitFor(() -> orders.getCount() == 1);
		String rowText = AppDriver.texts(row(orders, 0));
		assertTrue(rowText, rowText.contains("已付款  未发货") && rowText.contains(server.store().orders.get(orderId).sn)
				&& rowText.contains("¥64.80"));
		clickRow(orders, 0);
		// Pausing, as leaving the list for the detail would, lets the later resume load the list
		// again.
		listing.pause();
		SenderOrderDes1 detail = AppDriver.next(unshipped, SenderOrderDes1.class);
		ListView rows = (ListView) detail.findViewById(R.id.order_details_lv);
		// The detail lists four rows, and settling lays them out before their text is read.
		AppDriver.waitFor(() -> rows.getCount() == 4);
		settle();
		String shown = AppDriver.texts(rows);
		assertTrue(shown, shown.contains("李四") && shown.contains("13900000005") && shown.contains("赣南脐橙 2.5kg")
				&& shown.contains("¥59.80") && shown.contains("¥5.00") && shown.contains("¥64.80"));

		// The confirm button sits in the detail's first row.
		row(rows, 0).findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(() -> "确认成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Store.SHIP_SHIPPED, server.store().orders.get(orderId).shipStatus);
		// Back from the detail, the list loads again.
		detail.finish();
		// Back from the detail, resuming reloads the list, and the shipped order leaves the
		// unshipped list.
		listing.resume();
		AppDriver.waitFor(() -> orders.getCount() == 0);

		// The finished counter opens the same list screen titled 已完成, now holding the shipped
		// order.
		page.findViewById(R.id.sender_finish).performClick();
		ShipSendsOrder finished = AppDriver.next(main, ShipSendsOrder.class);
		ListView done = (ListView) finished.findViewById(R.id.indent_lv);
		AppDriver.waitFor(() -> done.getCount() == 1);
		assertEquals("已完成", finished.getActionBar().getTitle());
	}

	@Test
	public void routeButtonMapsTheAddressAndTheCallButtonDialsTheBuyer() {
		deliverable("13900000006");
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.sender_no_ship).performClick();
		ShipSendsOrder unshipped = AppDriver.next(main, ShipSendsOrder.class);
		ListView orders = (ListView) unshipped.findViewById(R.id.indent_lv);
		AppDriver.waitFor(() -> orders.getCount() == 1);
		clickRow(orders, 0);
		SenderOrderDes1 detail = AppDriver.next(unshipped, SenderOrderDes1.class);
		ListView rows = (ListView) detail.findViewById(R.id.order_details_lv);
		AppDriver.waitFor(() -> rows.getCount() == 4);

		// The buyer's call button is in the third row of the detail list.
		Button call = (Button) row(rows, 2).findViewById(R.id.contact_bt);
		assertEquals(View.VISIBLE, call.getVisibility());
		assertEquals("联系买家", call.getText().toString());
		call.performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		// The sender's button places the call directly with ACTION_CALL, while the buyer's side
		// only dials.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000006", dial.getDataString());

		android.location.Address place = new android.location.Address(java.util.Locale.CHINA);
		place.setLatitude(30.5801);
		place.setLongitude(114.2701);
		place.setAddressLine(0, ADDRESS);
		// The geocoder returns this place for the address, so the map can centre on known
		// coordinates.
		shadowOf(GeocodeSearch.getGeocoder(detail)).setFromLocation(java.util.Collections.singletonList(place));
		row(rows, 0).findViewById(R.id.open_line_bt).performClick();
		// The route button starts the map screen, and its intent is picked up once it has been
		// started.
		ActivityController<AMapActivity> map = Robolectric.buildActivity(AMapActivity.class, started(detail)).setup();
		assertEquals(ADDRESS, map.get().getIntent().getStringExtra("address"));
		MapView view = (MapView) map.get().findViewById(R.id.map);
		AppDriver.waitFor(() -> view.getMap().getCameraPosition().zoom == 18
				&& Math.abs(view.getMap().getCameraPosition().target.latitude - 30.5801) < 1e-4);
		assertEquals(114.2701, view.getMap().getCameraPosition().target.longitude, 1e-4);
		// The map screen is taken through to destroy after the checks.
		map.pause().stop().destroy();
	}

	@Test
	public void senderPageShowsItsCountsAndTheRefundBadge() {
		int orderId = deliverable("13900000007");
		int buyer = server.store().orders.get(orderId).buyerId;
		// A refund is asked for the paid order, which sets off the refund badge.
		as(buyer, () -> AppDriver.call(cb -> Order.refund(orderId, "不要了", cb)));
		int other = register("13900000008");
		// A second buyer's order of product 7 stays open for grabbing.
		order(other, "13900000008", 7);
		MainActivity main = startAs(SENDER);
		View page = senderPage(main);
		ClassifyView noShip = (ClassifyView) page.findViewById(R.id.sender_no_ship);
		AppDriver.waitFor(() -> "1".equals(noShip.getText()));
		// The counters read one unshipped order, none finished and one open grab.
		assertEquals("0", ((ClassifyView) page.findViewById(R.id.sender_finish)).getText());
		assertEquals("1", ((ClassifyView) page.findViewById(R.id.sender_grab)).getText());
		assertEquals(View.VISIBLE, ((SelectedBar1) page.findViewById(R.id.refundOrder)).tips_iv.getVisibility());
		// With no network the counters' request is refused, not left waiting.
		AppDriver.backendDown();
		// With the backend down, the counters' request ends in a refusal, and refused returns its
		// message.
		assertNotNull(AppDriver.refused(com.peldetia.ffdog.sdk.TipsState::getOrderStatistics));
	}

	@Test
	public void statisticsShowTheSevenCountsOfTheSignedInCustomer() {
		int orderId = deliverable("13900000011");
		// Sender 1 ships the order, so its buyer now has one order waiting to be received.
		as(1, () -> AppDriver.call(cb -> SenderOrder.confirmOrder(orderId, cb)));
		// The buyer signs in, and his seven counts are read from his own sender page.
		MainActivity main = startAs("13900000011");
		senderPage(main).findViewById(R.id.statisticsBar).performClick();
		SenderOrderStatistics stats = AppDriver.next(main, SenderOrderStatistics.class);
		TextView noReceive = (TextView) stats.findViewById(R.id.no_recive_tv);
		AppDriver.waitFor(() -> noReceive.getText().length() > 0);
		// The fields are read in this order, and each count is followed by one space. Only the
		// buyer's not-received count is 1.
		int[] fields = { R.id.no_pay_tv, R.id.no_ship_tv, R.id.no_recive_tv, R.id.finish_tv, R.id.no_comment_tv,
				R.id.sender_no_ship_tv, R.id.sender_finish_tv };
		StringBuilder counts = new StringBuilder();
		for (int f : fields) {
			counts.append(text(stats, f)).append(' ');
		}
		assertEquals("0 0 1 0 0 0 0 ", counts.toString());
	}

	@Test
	public void earningsShowTheBalanceAndAWithdrawalBindsTheCardAndTakesTheMoney() {
		// Makes an unshipped paid order whose 5.00 fee the sender has not yet received.
		deliverable("13900000009");
		MainActivity main = startAs(SENDER);
		View page = senderPage(main);
		page.findViewById(R.id.balanceBar).performClick();
		CurrentMoneyActivity money = AppDriver.next(main, CurrentMoneyActivity.class);
		TextView balance = (TextView) money.findViewById(R.id.balance_tv);
		AppDriver.waitFor(() -> balance.getText().length() > 0);
		// The balance is the seeded 30. The pending 5.00 is the unshipped order's fee, and nothing
		// has been withdrawn.
		assertEquals("¥30.00", balance.getText().toString());
		assertEquals("0", text(money, R.id.orders_tv));
		assertEquals("¥5.00", text(money, R.id.norecive_tv));
		assertEquals("¥0.00", text(money, R.id.history_tv));

		button(money, "提现").performClick();
		FetchMoneyActivity fetch = AppDriver.next(money, FetchMoneyActivity.class);
		AppDriver.waitFor(() -> fetch.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		// The screen's second request is waited out, so the form's layout is final before it is
		// checked.
		quiet();
		// No card is bound, so the bank fields are shown and the reminder is hidden.
		assertEquals(View.VISIBLE, fetch.findViewById(R.id.bank_name_ll).getVisibility());
		assertEquals(View.GONE, fetch.findViewById(R.id.remind_tv).getVisibility());
		fill(fetch, R.id.momey_et, "10");
		fill(fetch, R.id.bank_name_et, "招商银行");
		fill(fetch, R.id.bank_sn_et, "6222123456789012");
		fill(fetch, R.id.name_et, "王小二");
		fill(fetch, R.id.telephone_et, SENDER);
		fill(fetch, R.id.province, "湖北");
		fill(fetch, R.id.city, "武汉");
		fill(fetch, R.id.address, "江汉路支行");
		button(fetch, "确认提现").performClick();
		AppDriver.waitFor(fetch::isFinishing);
		Store.Customer me = server.store().customers.get(1);
		// 30 minus the withdrawn 10 leaves 20, and the card is stored with the customer.
		assertEquals(20.0, me.balance, 1e-9);
		assertEquals("6222123456789012", me.bankCard.get("bank_sn"));
	}

	@Test
	public void withABoundCardOnlyTheAmountIsAskedAndMoreThanTheBalanceIsRefused() {
		// A card is bound directly in the Store, so the form asks only for the amount.
		server.store().customers.get(1).bankCard = new java.util.LinkedHashMap<>(java.util.Map.of("bank_sn",
				"6222123456789012", "bank_name", "招商银行", "truename", "王小二", "telephone", SENDER, "province", "湖北",
				"city", "武汉", "address", "江汉路支行"));
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.drawingsBar).performClick();
		FetchMoneyActivity fetch = AppDriver.next(main, FetchMoneyActivity.class);
		AppDriver.waitFor(() -> fetch.findViewById(R.id.remind_tv).getVisibility() == View.VISIBLE);
		quiet();
		for (int gone : new int[] { R.id.bank_name_ll, R.id.name_ll, R.id.phone_ll, R.id.province_ll, R.id.city_ll,
				R.id.address_ll }) {
			assertEquals(View.GONE, fetch.findViewById(gone).getVisibility());
		}
		// The card number is masked, keeping its first four and last four digits.
		assertEquals("6222************9012", text(fetch, R.id.bank_sn_et));

		fill(fetch, R.id.momey_et, "30.5");
		button(fetch, "确认提现").performClick();
		// 30.5 exceeds the balance of 30. The toast names both amounts, and no request finishes
		// the screen.
		assertEquals("当前余额不足30.5当前余额为30.0", ShadowToast.getTextOfLatestToast());
		// Exactly the balance is allowed and leaves 0.
		fill(fetch, R.id.momey_et, "30");
		button(fetch, "确认提现").performClick();
		AppDriver.waitFor(fetch::isFinishing);
		assertEquals(0.0, server.store().customers.get(1).balance, 1e-9);
	}

	@Test
	public void deliveryFeeSetFreeAndResetAreKeptAndShownAgain() {
		MainActivity main = startAs(SENDER);
		View page = senderPage(main);
		Store.Customer me = server.store().customers.get(1);
		page.findViewById(R.id.shipFree).performClick();
		SendMoney fee = AppDriver.next(main, SendMoney.class);
		EditText price = (EditText) fee.findViewById(R.id.send_free_tv);
		AppDriver.waitFor(() -> price.getText().length() > 0);
		// The seeded price of 5 is shown as 5, not 5.0.
		assertEquals("5", price.getText().toString());
		price.setText("8");
		button(fee, "确定").performClick();
		AppDriver.waitFor(fee::isFinishing);
		// The new price of 8 is kept on the backend.
		assertEquals(8.0, me.senderPrice, 0);

		page.findViewById(R.id.shipFree).performClick();
		SendMoney again = AppDriver.next(main, SendMoney.class);
		EditText shown = (EditText) again.findViewById(R.id.send_free_tv);
		AppDriver.waitFor(() -> "8".equals(shown.getText().toString()));
		// Free delivery shows the rl notice and hides the ll_set price controls.
		button(again, "免费送货").performClick();
		AppDriver.waitFor(() -> again.findViewById(R.id.rl).getVisibility() == View.VISIBLE);
		assertTrue(me.senderFree);
		assertEquals(View.GONE, again.findViewById(R.id.ll_set).getVisibility());

		page.findViewById(R.id.shipFree).performClick();
		SendMoney third = AppDriver.next(main, SendMoney.class);
		AppDriver.waitFor(() -> ((EditText) third.findViewById(R.id.send_free_tv)).getText().length() > 0);
		// A reopened fee screen shows the free state again.
		assertEquals(View.VISIBLE, third.findViewById(R.id.rl).getVisibility());
		// Resetting clears the free flag and shows the price controls again.
		button(third, "恢复收费").performClick();
		AppDriver.waitFor(() -> !me.senderFree);
		assertEquals(View.VISIBLE, third.findViewById(R.id.ll_set).getVisibility());
	}

	@Test
	public void employersAreFollowedWithADiscountAndUnfollowed() {
		int orderId = deliverable("13900000010");
		int buyer = server.store().orders.get(orderId).buyerId;
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.myEmployer).performClick();
		MyEmployerActivity employers = AppDriver.next(main, MyEmployerActivity.class);
		ListView list = (ListView) employers.findViewById(R.id.brother_lv);
		AppDriver.waitFor(() -> list.getCount() == 1);
		// The row shows the buyer of the delivered order, not yet followed.
		assertEquals("13900000010\n关注\n", AppDriver.texts(row(list, 0)));

		clickRow(list, 0);
		FollowActivity follow = AppDriver.next(employers, FollowActivity.class);
		((SeekBar) follow.findViewById(R.id.sb)).setProgress(7);
		assertEquals("8", text(follow, R.id.ratio_et));
		follow.findViewById(R.id.yes_bt).performClick();
		AppDriver.waitFor(follow::isFinishing);
		// Follows are keyed by the buyer's id and hold the discount of 8.
		assertEquals(Double.valueOf(8), server.store().customers.get(1).follows.get(buyer));
		// The follow screen's result is passed back by hand, which refreshes the row to show the
		// discount.
		shadowOf(employers).receiveResult(follow.getIntent(), shadowOf(follow).getResultCode(),
				shadowOf(follow).getResultIntent());
		assertEquals("13900000010\n运费8折\n已关注\n", AppDriver.texts(row(list, 0)));

		clickRow(list, 0);
		FollowActivity unfollow = AppDriver.next(employers, FollowActivity.class);
		// Reopening shows the kept ratio. The no button unfollows and empties the follow map.
		assertEquals("8", text(unfollow, R.id.ratio_et));
		unfollow.findViewById(R.id.no_bt).performClick();
		AppDriver.waitFor(unfollow::isFinishing);
		assertTrue(server.store().customers.get(1).follows.isEmpty());
		shadowOf(employers).receiveResult(unfollow.getIntent(), shadowOf(unfollow).getResultCode(),
				shadowOf(unfollow).getResultIntent());
		assertEquals("13900000010\n关注\n", AppDriver.texts(row(list, 0)));
	}

	// ---- the rules the jobs rest on ----

	@Test
	@SuppressWarnings("unchecked")
	public void grabOfAnOrderTheBuyerGaveAnotherSenderIsRefusedAndTheRowStays() {
		// A buyer orders product 1 at shop 1. The rival is a second customer who will bind that
		// shop.
		int buyer = register("13900000012");
		OrderGroup group = order(buyer, "13900000012", 1);
		int orderId = group.getOrders().get(0).getId();
		int rival = register("13900000013");
		MainActivity main = startAs(SENDER);
		main.findViewById(R.id.grab).performClick();
		View tab = main.findViewById(R.id.main_ll);
		AppDriver.waitFor(() -> tab.findViewById(R.id.grab_lv) != null
				&& ((ListView) tab.findViewById(R.id.grab_lv)).getCount() == 1);
		ListView list = (ListView) tab.findViewById(R.id.grab_lv);

		// Meanwhile another sender joins for the shop and grabs it, and the buyer chooses him.
		as(rival, () -> AppDriver.call(cb -> Supplier.addSupplier(1, cb)));
		// The rival grabs the only open grab, and the buyer confirms him.
		org.json.JSONObject grab = as(rival, () -> (org.json.JSONObject) AppDriver.call(cb -> GrabOrder.grab(
				((List<GrabOrder>) AppDriver.call(GrabOrder::getList)).get(0).getGrabId(), cb)));
		as(buyer, () -> AppDriver.call(cb -> GrabOrder.confirmSender(grab.optInt("grad_id"), cb)));

		// The seeded sender's row is stale, and its grab is refused with the order already taken.
		row(list, 0).findViewById(R.id.grabBt).performClick();
		AppDriver.waitFor(() -> "该订单已被抢走".equals(ShadowToast.getTextOfLatestToast()));
		// The refused row stays in the list, and the order's shipping id is the rival's.
		assertEquals(1, list.getCount());
		assertEquals(rival, server.store().orders.get(orderId).shippingId);
	}

	@Test
	public void confirmDeliveryIsRefusedWhileTheBuyerAsksForARefund() {
		int orderId = deliverable("13900000014");
		int buyer = server.store().orders.get(orderId).buyerId;
		// The buyer asks for a refund before the sender tries to confirm delivery.
		as(buyer, () -> AppDriver.call(cb -> Order.refund(orderId, "买错了", cb)));
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.sender_no_ship).performClick();
		ShipSendsOrder unshipped = AppDriver.next(main, ShipSendsOrder.class);
		ListView orders = (ListView) unshipped.findViewById(R.id.indent_lv);
		AppDriver.waitFor(() -> orders.getCount() == 1);
		clickRow(orders, 0);
		SenderOrderDes1 detail = AppDriver.next(unshipped, SenderOrderDes1.class);
		ListView rows = (ListView) detail.findViewById(R.id.order_details_lv);
		AppDriver.waitFor(() -> rows.getCount() == 4);
		row(rows, 0).findViewById(R.id.confirm_bt).performClick();
		AppDriver.waitFor(() -> "退款处理中".equals(ShadowToast.getTextOfLatestToast()));
		// The refused confirmation leaves the order unshipped.
		assertEquals(Store.SHIP_UNSHIPPED, server.store().orders.get(orderId).shipStatus);

		// Once the sender refused the refund, the order opens with its buttons again.
		AppDriver.call(cb -> Order.declineRefund(orderId, cb));
		clickRow(orders, 0);
		SenderOrderDes1 again = AppDriver.next(unshipped, SenderOrderDes1.class);
		ListView againRows = (ListView) again.findViewById(R.id.order_details_lv);
		// The wait is only for laid-out rows, since the refused refund no longer blocks the
		// confirm button.
		AppDriver.waitFor(() -> againRows.getChildCount() > 0);
		assertEquals(View.VISIBLE, row(againRows, 0).findViewById(R.id.confirm_bt).getVisibility());
	}

	@Test
	public void withdrawalFormRefusesMissingFieldsAndAShortCardNumber() {
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.drawingsBar).performClick();
		FetchMoneyActivity fetch = AppDriver.next(main, FetchMoneyActivity.class);
		AppDriver.waitFor(() -> fetch.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		quiet();
		// Every field but the branch address is filled, so the form is refused as incomplete.
		fill(fetch, R.id.momey_et, "10");
		fill(fetch, R.id.bank_name_et, "招商银行");
		fill(fetch, R.id.bank_sn_et, "6222123");
		fill(fetch, R.id.name_et, "王小二");
		fill(fetch, R.id.telephone_et, SENDER);
		fill(fetch, R.id.province, "湖北");
		fill(fetch, R.id.city, "武汉");
		button(fetch, "确认提现").performClick();
		assertEquals("请完成填写信息", ShadowToast.getTextOfLatestToast());
		fill(fetch, R.id.address, "江汉路支行");
		button(fetch, "确认提现").performClick();
		// With all fields filled, the seven-digit card number is refused.
		assertEquals("请填写正确的银行卡号", ShadowToast.getTextOfLatestToast());
		fill(fetch, R.id.bank_sn_et, "6222123456789012");
		fill(fetch, R.id.momey_et, ".");
		button(fetch, "确认提现").performClick();
		// A lone dot is not taken as an amount.
		assertEquals("请填写金额", ShadowToast.getTextOfLatestToast());
		fill(fetch, R.id.momey_et, "30.01");
		button(fetch, "确认提现").performClick();
		// 30.01 is just over the balance of 30.
		assertEquals("当前余额不足30.01当前余额为30.0", ShadowToast.getTextOfLatestToast());
		quiet();
		assertTrue(!fetch.isFinishing());
		// Nothing was sent: the screen stays open, no card is stored and the balance is unchanged.
		assertNull(server.store().customers.get(1).bankCard);
		assertEquals(30.0, server.store().customers.get(1).balance, 1e-9);
	}

	@Test
	public void aFeeTheBackendRefusesKeepsTheScreenAndThePrice() {
		MainActivity main = startAs(SENDER);
		senderPage(main).findViewById(R.id.shipFree).performClick();
		SendMoney fee = AppDriver.next(main, SendMoney.class);
		EditText price = (EditText) fee.findViewById(R.id.send_free_tv);
		AppDriver.waitFor(() -> price.getText().length() > 0);
		// An empty price is sent and refused by the backend. The screen stays open, and the seeded
		// price of 5 is kept.
		price.setText("");
		button(fee, "确定").performClick();
		AppDriver.waitFor(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!fee.isFinishing());
		assertEquals(5.0, server.store().customers.get(1).senderPrice, 0);
	}

	// ---- helpers ----

	/** Starts the app as a customer who signed in before (the app signs in again from its saved login). */
	private MainActivity startAs(String phone) {
		// The saved login lives in the user preferences. PASSWORD works for every phone because
		// register uses it too.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("userName", phone).putString("password", PASSWORD).commit();
		MainActivity main = AppDriver.startApp();
		// Start-up is done only once both the signed-in customer and its tips state are in the
		// session.
		AppDriver.waitFor(() -> Session.getInstance().getCustomer() != null
				&& Session.getInstance().getTipsState() != null);
		return main;
	}

	/** The sender page, reached from the my tab's sender entry by a customer who joined before. */
	private static View senderPage(MainActivity main) {
		// The isRegister flag makes the sender entry open the sender page instead of the join
		// screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putBoolean("isRegister", true).commit();
		main.findViewById(R.id.my).performClick();
		AppDriver.waitFor(() -> shown(MyPagerFragment.getInstance()));
		main.findViewById(R.id.my_sender).performClick();
		AppDriver.waitFor(() -> shown(MySendPagerFragment.getInstance()));
		return MySendPagerFragment.getInstance().getView();
	}

	/** A customer registered through the sdk calls RegisterActivity makes; his id. */
	private static int register(String phone) {
		// The client is initialised before any sdk call. Registration runs with uid 0 rather than
		// whichever customer the client holds.
		BctClient.getInstance().init(RuntimeEnvironment.getApplication());
		Customer c = as(0, () -> {
			AppDriver.call(cb -> Customer.smsCode(phone, cb));
			return (Customer) AppDriver.call(cb -> Customer.register(phone, AppDriver.smsCode("register", phone), PASSWORD, cb));
		});
		return c.getId();
	}

	/** The buyer checks out two of the product and publishes the order for grabbing, as the cart does. */
	private static OrderGroup order(int buyer, String phone, int productId) {
		// Adds the address, puts two of the product in the cart, orders the whole cart, then
		// publishes the group for grabbing, all as the buyer.
		return as(buyer, () -> {
			CustomerAddress a = (CustomerAddress) AppDriver.call(cb -> CustomerAddress.addAddress(ADDRESS, "李四", phone, cb));
			AppDriver.call(cb -> Shopcart.addCart(productId, 2, cb));
			OrderGroup g = (OrderGroup) AppDriver.call(cb -> Order.generateOrder(null, a.getId(), null, 0, 0, cb));
			AppDriver.call(cb -> GrabOrder.generate(g.getId(), cb));
			return g;
		});
	}

	/** An order of two oranges the seeded sender grabbed, the buyer chose him for and paid; its id. */
	@SuppressWarnings("unchecked")
	private int deliverable(String phone) {
		int buyer = register(phone);
		OrderGroup g = order(buyer, phone, 1);
		int orderId = g.getOrders().get(0).getId();
		// Sender 1 grabs the first open grab listed.
		List<GrabOrder> open = as(1, () -> (List<GrabOrder>) AppDriver.call(GrabOrder::getList));
		as(1, () -> AppDriver.call(cb -> GrabOrder.grab(open.get(0).getGrabId(), cb)));
		// The buyer's list of senders mixes title rows with sender rows. Only sender rows are
		// confirmed, by their grad_id.
		List<Sender> senders = as(buyer, () -> (List<Sender>) AppDriver.call(cb -> Sender.getSelectSender(orderId + "", cb)));
		for (Sender s : senders) {
			if (!s.isTitle) {
				as(buyer, () -> AppDriver.call(cb -> GrabOrder.confirmSender(s.grad_id, cb)));
			}
		}
		// The payment is marked directly on the server and must report true.
		assertTrue(server.markPaid(g.getGroup_sn(), "支付宝"));
		return orderId;
	}

	/** Runs sdk calls as the given customer, then signs the client back as before. */
	private static <T> T as(int uid, java.util.function.Supplier<T> calls) {
		// The previous uid is restored in finally, so a failing call still leaves the client as it
		// was.
		int was = BctClient.getInstance().getUid();
		BctClient.getInstance().setUid(uid);
		try {
			return calls.get();
		} finally {
			BctClient.getInstance().setUid(was);
		}
	}

	private static boolean broadcast(String action) {
		// Scans every broadcast the application has sent in this test.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static Intent started(Activity from) {
		// A one-element array lets the lambda store the intent it saw, so the intent that ended
		// the wait is the one returned.
		Intent[] next = new Intent[1];
		AppDriver.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static View row(ListView list, int position) {
		settle();
		// A ListView only holds children for its visible rows, so the position is shifted by the
		// first visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void clickRow(ListView list, int position) {
		// Clicks through the list's own item click, which runs its listener as a tap on that row
		// would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	private static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Returns the first row whose text contains the given text, and fails the test when
			// none does.
			if (AppDriver.texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean checked(ListView list, String shop) {
		return ((CheckBox) row(list, rowOf(list, shop)).findViewById(R.id.my_send_cb)).isChecked();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Gives answers already on their way (a screen's second request) time to arrive. */
	private static void quiet() {
		// Idles repeatedly for 300 ms of wall-clock time rather than a fixed number of rounds.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			AppDriver.idle();
		}
	}

	private static boolean shown(Fragment f) {
		settle();
		// A fragment counts as shown only if it is added, not hidden and has a view, checked after
		// queued work has run.
		return f.isAdded() && !f.isHidden() && f.getView() != null;
	}

	/** Lets the posted frames run, so lists lay out their rows. */
	private static void settle() {
		// Advances the main looper by 50 ms, running what was posted within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static Button button(Activity activity, String text) {
		// Searches the whole window, so the button may sit in any layout.
		Button b = find(activity.getWindow().getDecorView(), text);
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		return b;
	}

	private static Button find(View v, String text) {
		// contentEquals compares the button's CharSequence text without needing a String.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			// The search is depth-first in child order, so the first matching button found wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

}
