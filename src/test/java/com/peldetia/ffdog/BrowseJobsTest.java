/*
 * Robolectric tests that walk the customer's browsing paths through the real activities against
 * the stub shop server. Each test starts from a fresh backend and a fresh process state in setUp
 * and closes both in tearDown. Data a test needs beyond the seed is written straight into the
 * Store before the app starts, and the same Store is read afterwards to check what the app sent.
 * The helpers at the end drive the UI as a user would (search box, tabs, list clicks) and wait
 * through AppDriver, since answers arrive later on the main looper.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetia.common.Session;
import com.peldetia.ffdog.fragment.ShopCartFragment;
import com.peldetia.ffdog.sdk.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;
import stubserver.Store;

/**
 * Browsing: product lists, nearby shops, a shop, product detail, favourites, red packets and the
 * customer's helpers, each from the app's start against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	private Store store;

	@Before
	public void setUp() {
		// The store is kept so tests can seed rows before startApp() and check the backend's state
		// afterwards. It belongs to the server started here.
		ShopServer server = AppDriver.startBackend();
		store = server.store();
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	// ---- 1. product lists ----

	@Test
	public void homeSearchListsNearbyMatchesPageByPageAndOpensTheProduct() {
		MainActivity main = AppDriver.startApp();
		ShowProduct list = search(main, ShowProduct.class, "g");
		GridView grid = (GridView) list.findViewById(R.id.product_gv);
		// The first page holds ten products. The second scroll below adds the last two, and a
		// third scroll adds nothing, which is checked after one idle pass.
		AppDriver.waitFor(() -> grid.getCount() == 10);
		assertEquals("赣南脐橙 2.5kg", names(grid).get(0));

		// Scrolled to the end, the second (last) page is added below the first.
		scrollToEnd(grid);
		AppDriver.waitFor(() -> grid.getCount() == 12);
		assertEquals(List.of("东北大米 10kg", "牙膏 120g×2"), names(grid).subList(10, 12));
		scrollToEnd(grid);
		AppDriver.idle();
		assertEquals(12, grid.getCount());

		// Position 11 is the last product of the second page, so this checks that added rows open
		// their own product rather than one from the first page.
		grid.performItemClick(null, 11, 11);
		ProductDesActivity detail = AppDriver.next(list, ProductDesActivity.class);
		TextView name = (TextView) detail.findViewById(R.id.product_name_tv);
		AppDriver.waitFor(() -> name.getText().length() > 0);
		assertEquals("牙膏 120g×2", name.getText().toString());

		// The soft keyboard's search action (it comes with no key event) searches too.
		EditText box = (EditText) main.findViewById(R.id.search);
		box.setText("米");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("米", AppDriver.next(main, ShowProduct.class).getIntent().getStringExtra("keyword"));
	}

	@Test
	public void aNextPageThatFailsIsAskedForAgainOnTheNextScroll() {
		MainActivity main = AppDriver.startApp();
		ShowProduct list = search(main, ShowProduct.class, "g");
		GridView grid = (GridView) list.findViewById(R.id.product_gv);
		AppDriver.waitFor(() -> grid.getCount() == 10);
		// backendDown() settles first, so the first page is fully in before the network goes away.
		// The failed page request shows the failure toast. Because the count still reaches 12
		// after backendUp(), the failed page was not counted as loaded, and the next scroll asks
		// for it again.
		AppDriver.backendDown();
		scrollToEnd(grid);
		AppDriver.waitFor(() -> "搜索商品失败".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.backendUp();
		scrollToEnd(grid);
		AppDriver.waitFor(() -> grid.getCount() == 12);
	}

	@Test
	public void categoryTileBannerAndMoreListWhatTheBackendHoldsNearby() {
		MainActivity main = AppDriver.startApp();
		TextView tile = (TextView) main.findViewById(R.id.row1_item1_tv);
		// Waiting for the tile's text ensures the home categories have loaded before the tile is
		// clicked.
		AppDriver.waitFor(() -> tile.getText().length() > 0);

		main.findViewById(R.id.row1_item1_ll).performClick();
		ShowProduct fruit = AppDriver.next(main, ShowProduct.class);
		GridView grid = (GridView) fruit.findViewById(R.id.product_gv);
		AppDriver.waitFor(() -> grid.getCount() > 0);
		assertEquals("水果", fruit.getActionBar().getTitle());
		assertEquals(List.of("赣南脐橙 2.5kg", "红富士苹果 2kg", "香蕉 1.5kg"), names(grid));

		main.findViewById(R.id.banner_iv).performClick();
		ShowProduct deals = AppDriver.next(main, ShowProduct.class);
		GridView dealGrid = (GridView) deals.findViewById(R.id.product_gv);
		AppDriver.waitFor(() -> dealGrid.getCount() > 0);
		assertEquals("今日特惠", deals.getActionBar().getTitle());
		assertEquals(List.of("有机西兰花 500g", "洗衣液 2kg", "热干面礼盒", "五常大米 5kg", "东北大米 10kg"), names(dealGrid));

		// Clicking the hot-sale button first picks which list the more button opens. The more
		// screen's title and first item follow that choice, one product is checked to be left out,
		// and the first item opens product id 3.
		main.findViewById(R.id.hot_sale_btn).performClick();
		main.findViewById(R.id.more_btn).performClick();
		MoreProductActivity more = AppDriver.next(main, MoreProductActivity.class);
		GridView moreGrid = (GridView) more.findViewById(R.id.more_grid);
		AppDriver.waitFor(() -> moreGrid.getCount() > 0);
		assertEquals("今日热卖", more.getActionBar().getTitle());
		assertEquals("周黑鸭鸭脖 200g", names(moreGrid).get(0));
		assertFalse(names(moreGrid).contains("洪山菜薹 500g"));
		moreGrid.performItemClick(null, 0, 0);
		assertEquals(3, AppDriver.next(more, ProductDesActivity.class).getIntent().getIntExtra("id", 0));
	}

	// ---- 2. nearby shops ----

	@Test
	public void findTabListsNearbyShopsWithDistanceAndOpensOne() {
		MainActivity main = AppDriver.startApp();
		ListView shops = findTab(main);
		String shown = AppDriver.texts(shops);
		// Rows are checked in the order shown, each with name, heat, address and distance.
		// Distances under a kilometre show in metres (495m) and longer ones in kilometres with one
		// decimal (1.8km).
		assertTrue(shown, shown.startsWith("江汉鲜果铺\n热度：1\n湖北省武汉市江汉区中山大道818号\n495m\n汉口便民超市\n"));
		assertTrue(shown, shown.contains("1.8km") && shown.contains("武昌粮油店"));

		// The row view is passed along with its position, so the listener gets the same arguments
		// a tap would give it.
		shops.performItemClick(shops.getChildAt(1), 1, 1);
		ShopActivity shop = AppDriver.next(main, ShopActivity.class);
		assertEquals("汉口便民超市", shop.getActionBar().getTitle());
		assertEquals("热度(1)", ((Button) shop.findViewById(R.id.hot_bt)).getText().toString());
	}

	@Test
	public void findTabFarFromEveryShopSaysNoneIsNear() {
		// A device position far from every seeded shop, so the find tab shows its no-shop toast
		// and an empty list.
		MainActivity main = AppDriver.startApp(39.9042, 116.4074);
		main.findViewById(R.id.find).performClick();
		AppDriver.waitFor(() -> "未发现附近商店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) main.findViewById(R.id.find_lv)).getCount());
	}

	// ---- 3. a shop ----

	@Test
	public void shopFiltersByCategoryAddsToTheCartSearchesShowsSendersAndGoesToPay() {
		MainActivity main = startLoggedIn();
		ListView shops = findTab(main);
		shops.performItemClick(shops.getChildAt(0), 0, 0);
		ShopActivity shop = AppDriver.next(main, ShopActivity.class);
		ListView categories = (ListView) shop.findViewById(R.id.category_lv);
		ListView products = (ListView) shop.findViewById(R.id.product_lv);
		AppDriver.waitFor(() -> categories.getChildCount() > 1 && products.getChildCount() > 0);
		// The first category row lists every product. Row 2 filters to a single product, whose buy
		// button puts it in the cart and sets the total to its price.
		assertEquals("全部\n水果\n蔬菜\n零食\n饮料\n粮油\n日用品\n", AppDriver.texts(categories));
		assertEquals(6, products.getCount());

		categories.performItemClick(categories.getChildAt(2), 2, 2);
		AppDriver.waitFor(() -> products.getCount() == 1);
		// One more looper pass lets the list lay out its rows for the new count, so getChildAt(0)
		// is the filtered row and not a stale one.
		AppDriver.idle();
		assertEquals("有机西兰花 500g\n¥6.80\n加入购物车\n", AppDriver.texts(products));
		TextView total = (TextView) shop.findViewById(R.id.total_tv);
		products.getChildAt(0).findViewById(R.id.buy_btn).performClick();
		AppDriver.waitFor(() -> total.getText().length() > 0);
		assertEquals("¥6.80", total.getText().toString());

		categories.performItemClick(categories.getChildAt(0), 0, 0);
		AppDriver.waitFor(() -> products.getCount() == 6);
		// Same extra pass after switching back to the full list, before its first row's buy button
		// is used.
		AppDriver.idle();
		products.getChildAt(0).findViewById(R.id.buy_btn).performClick();
		// The total of 36.70 less the 6.80 already in the cart means the first product on the full
		// list costs 29.90. The backend's cart holds product 2, then product 1, one of each.
		AppDriver.waitFor(() -> "¥36.70".equals(total.getText().toString()));
		assertEquals("[2x1, 1x1]", cart(1));
		// The main screen's cart tab now shows the cart, not the empty-cart page.
		main.findViewById(R.id.shopping_cart).performClick();
		AppDriver.waitFor(() -> AppDriver.texts(MainActivity.getmCurrentFragment().getView()).contains("有机西兰花 500g"));
		main.findViewById(R.id.home).performClick();

		// The search box on a shop opens ShowSupplierProduct, titled with the shop's name, and
		// lists only that shop's matches.
		ShowSupplierProduct found = search(shop, ShowSupplierProduct.class, "橙");
		GridView grid = (GridView) found.findViewById(R.id.product_gv);
		AppDriver.waitFor(() -> grid.getCount() > 0);
		assertEquals("江汉鲜果铺", found.getActionBar().getTitle());
		assertEquals(List.of("赣南脐橙 2.5kg", "鲜榨橙汁 1L"), names(grid));

		shop.findViewById(R.id.hot_bt).performClick();
		HotActivity hot = AppDriver.next(shop, HotActivity.class);
		ListView senders = (ListView) hot.findViewById(R.id.hot_lv);
		AppDriver.waitFor(() -> senders.getChildCount() > 0);
		// The first shop has a single sender, whose row shows its name, a label and a count of 0.
		assertEquals("送货员小王\n好评：\n0\n", AppDriver.texts(senders));

		// Go-to-pay ends the shop screen and leaves the main activity on its cart tab, with a
		// ShopCartFragment as the current fragment.
		shop.findViewById(R.id.goPay_bt).performClick();
		AppDriver.idle();
		assertTrue(shop.isFinishing());
		assertTrue(((RadioButton) main.findViewById(R.id.shopping_cart)).isChecked());
		assertTrue(MainActivity.getmCurrentFragment() instanceof ShopCartFragment);
	}

	@Test
	public void shopLoggedOutRefusesAddingAndSaysWhenNothingIsFound() {
		MainActivity main = AppDriver.startApp();
		ListView shops = findTab(main);
		// The third shop is opened without a login. Adding is refused with a login toast, and
		// neither the shown total nor the backend's cart changes. This shop has no sender, and a
		// search in it finds nothing.
		shops.performItemClick(shops.getChildAt(2), 2, 2);
		ShopActivity shop = AppDriver.next(main, ShopActivity.class);
		ListView products = (ListView) shop.findViewById(R.id.product_lv);
		AppDriver.waitFor(() -> products.getChildCount() > 0);

		products.getChildAt(0).findViewById(R.id.buy_btn).performClick();
		AppDriver.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((TextView) shop.findViewById(R.id.total_tv)).getText().toString());
		assertTrue(store.cart.isEmpty());

		shop.findViewById(R.id.hot_bt).performClick();
		AppDriver.next(shop, HotActivity.class);
		AppDriver.waitFor(() -> "店铺没有送货人".equals(ShadowToast.getTextOfLatestToast()));

		search(shop, ShowSupplierProduct.class, "橙");
		AppDriver.waitFor(() -> "未搜索到相关产品".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- 4. product detail ----

	@Test
	public void productDetailShowsFiveCommentsThenAllAndFavouritesAddsAndBuys() {
		// Six comments on product 8 are seeded with ids and times rising from 1 to 6, so comment 6
		// is the newest and comment 1 the oldest.
		for (int i = 1; i <= 6; i++) {
			comment(8, "评价" + i, i);
		}
		MainActivity main = startLoggedIn();
		ProductDesActivity detail = openFirstNewProduct(main);
		AppDriver.waitFor(() -> AppDriver.showsPicture(detail.findViewById(R.id.product_img_iv)));
		ListView comments = (ListView) detail.findViewById(R.id.comment_lv);
		AppDriver.waitFor(() -> comments.getCount() > 0);
		AppDriver.idle();
		String shown = AppDriver.texts(detail.findViewById(android.R.id.content));
		// The detail shows five comments: comment 6 is among them and comment 1, the oldest, is
		// not. The full-list screen opened below holds all six.
		assertTrue(shown, shown.startsWith("洪山菜薹 500g\n时令\n¥8.50\n收藏\n店铺：\n汉口便民超市\n热度：\n1\n"));
		assertEquals(5, comments.getCount());
		assertTrue(shown, shown.contains("送货员小王\n") && shown.contains("评价6\n") && !shown.contains("评价1\n"));

		detail.findViewById(R.id.comment_ll).performClick();
		CommentContenActivity all = AppDriver.next(detail, CommentContenActivity.class);
		ListView allComments = (ListView) all.findViewById(R.id.comment_lv);
		AppDriver.waitFor(() -> allComments.getCount() == 6);

		detail.findViewById(R.id.favorite_bt).performClick();
		AppDriver.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Product 8 is the one the first recommended tile opens, as this favourite's product id
		// confirms.
		assertEquals(8, store.favorites.get(0).productId);

		Button add = (Button) detail.findViewById(R.id.add_cart_btn);
		add.performClick();
		AppDriver.waitFor(() -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful add disables the add button. Buying then adds one more unit (quantity 2),
		// opens MainActivity on the cart tab and finishes the detail.
		assertFalse(add.isEnabled());
		assertEquals("[8x1]", cart(1));

		detail.findViewById(R.id.buy_btn).performClick();
		MainActivity again = AppDriver.next(detail, MainActivity.class);
		assertEquals("[8x2]", cart(1));
		assertTrue(detail.isFinishing());
		assertTrue(((RadioButton) again.findViewById(R.id.shopping_cart)).isChecked());
		// The cart shows the product bought.
		AppDriver.waitFor(() -> AppDriver.texts(MainActivity.getmCurrentFragment().getView()).contains("洪山菜薹 500g"));
	}

	@Test
	public void productDetailLoggedOutAsksToLogInYetOpensTheShopAndShares() {
		MainActivity main = AppDriver.startApp();
		ProductDesActivity detail = openFirstNewProduct(main);

		detail.findViewById(R.id.add_cart_btn).performClick();
		// Logged out, add-to-cart shows a login prompt dialog. The buy button shows a new one,
		// checked by identity against the first, and nothing reaches the cart.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，请先登录", shadowOf(ask).getMessage().toString());
		ask.dismiss();
		detail.findViewById(R.id.buy_btn).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(store.cart.isEmpty());

		// The share menu item is selected directly. Its dialog's item 1 is checked by text, and
		// item 0 goes to the WeChat API, which logs that WeChat is not installed.
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_item_share));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("朋友圈分享", share.getListView().getAdapter().getItem(1).toString());
		shadowOf(share).clickOnItem(0);
		assertEquals("WeChat is not installed; request Req not sent", ShadowLog.getLogsForTag("WXAPI").get(0).msg);

		// The shop name on the detail opens that product's shop.
		detail.findViewById(R.id.shop_name_tv).performClick();
		ShopActivity shop = AppDriver.next(detail, ShopActivity.class);
		assertEquals("汉口便民超市", shop.getActionBar().getTitle());
	}

	@Test
	public void aProductWithdrawnBeforeItsDetailLoadsNeitherSharesNorGoesToTheCart() {
		MainActivity main = startLoggedIn();
		GridView fresh = (GridView) main.findViewById(R.id.recommend_gv);
		AppDriver.waitFor(() -> fresh.getCount() > 0);
		// Entry 8 is removed from the store after the grid has loaded but before the detail asks
		// for it, so the detail finds no product. Sharing then never reaches the WeChat API, and
		// adding to the cart is refused with a toast.
		store.products.remove(8);
		fresh.performItemClick(null, 0, 0);
		ProductDesActivity detail = AppDriver.next(main, ProductDesActivity.class);
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_item_share));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(ShadowLog.getLogsForTag("WXAPI").isEmpty());
		detail.findViewById(R.id.add_cart_btn).performClick();
		AppDriver.waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.cart.isEmpty());
	}

	@Test
	public void favouringTwiceIsRefusedAndAProductWithoutCommentsSaysSo() {
		MainActivity main = startLoggedIn();
		ProductDesActivity detail = openFirstNewProduct(main);
		detail.findViewById(R.id.favorite_bt).performClick();
		AppDriver.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The backend refuses a second favourite of the same product, and the store keeps one row.
		detail.findViewById(R.id.favorite_bt).performClick();
		AppDriver.waitFor(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, store.favorites.size());

		detail.findViewById(R.id.comment_ll).performClick();
		CommentContenActivity all = AppDriver.next(detail, CommentContenActivity.class);
		// With no comments, the full comment screen shows its tips view.
		View tips = all.findViewById(R.id.tips);
		AppDriver.waitFor(() -> tips.getVisibility() == View.VISIBLE);
	}

	// ---- 5. favourites ----

	@Test
	public void favouritesListRemoveOnLongPressAndBuyOpensTheProduct() {
		favourite(3);
		favourite(9);
		MainActivity main = startLoggedIn();
		MyFavoriteActivity favourites = fromMyPage(main, R.id.my_favorite, MyFavoriteActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.favorite_lv);
		// Product 9, the later seeded favourite, is row 0. After its long press and the dialog's
		// first item remove it, product 3 is left both on the list and in the store.
		AppDriver.waitFor(() -> list.getChildCount() == 2);
		assertEquals("购买\n热干面礼盒\n¥32.00\n购买\n周黑鸭鸭脖 200g\n¥25.00\n", AppDriver.texts(list));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.waitFor(() -> list.getCount() == 1);
		assertEquals(1, store.favorites.size());
		assertEquals(3, store.favorites.get(0).productId);

		// An idle pass lays out the remaining row before its buy button is clicked. Buying opens
		// product 3's detail and finishes the favourites screen.
		AppDriver.idle();
		list.getChildAt(0).findViewById(R.id.buy_btn).performClick();
		assertEquals(3, AppDriver.next(favourites, ProductDesActivity.class).getIntent().getIntExtra("id", 0));
		assertTrue(favourites.isFinishing());
	}

	// ---- 6. red packets ----

	@Test
	public void homeRedPacketIsClaimedOnceAndListedAsUnused() {
		MainActivity main = startLoggedIn();
		View icon = main.findViewById(R.id.red_packet_iv);
		// The icon becomes visible only after the home screen loads, so it is waited for before
		// the click.
		AppDriver.waitFor(() -> icon.getVisibility() == View.VISIBLE);
		icon.performClick();
		ActivityInfo info = AppDriver.next(main, ActivityInfo.class);
		// The claim button is found by its label under the content view. A second claim is
		// refused, and the store still holds one packet, owned by customer 1.
		Button claim = findByText(info.findViewById(android.R.id.content), Button.class, "领取红包");
		claim.performClick();
		AppDriver.waitFor(() -> "您已成功领取红包".equals(ShadowToast.getTextOfLatestToast()));
		claim.performClick();
		AppDriver.waitFor(() -> "您已经领取过该红包".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, store.packets.size());
		assertEquals(1, store.packets.values().iterator().next().customerId);

		MyRedPacketActivity mine = fromMyPage(main, R.id.my_red, MyRedPacketActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.red_packet_lv);
		AppDriver.waitFor(() -> list.getChildCount() == 1);
		String shown = AppDriver.texts(list);
		// The newly claimed packet is listed as unused, with its money first and its state last.
		assertTrue(shown, shown.startsWith("¥5.00\n红包\n") && shown.endsWith("\n未使用\n"));
	}

	@Test
	public void myRedPacketsAreSortedUnderUnusedUsedAndOverdue() {
		long now = Store.now();
		// Three packets for customer 1: packet 1 ends after now; packet 2 also ends after now but
		// is the coupon of order group 1; packet 3 ended before now. Each tab must show exactly
		// one of them, and the used and overdue tabs share the overdue icon.
		packet(1, 3.0, now + 86400);
		int used = packet(2, 4.0, now + 86400);
		packet(3, 6.0, now - 86400);
		Store.Group group = new Store.Group();
		group.id = 1;
		group.buyerId = 1;
		group.couponId = used;
		store.groups.put(group.id, group);
		MainActivity main = startLoggedIn();
		MyRedPacketActivity mine = fromMyPage(main, R.id.my_red, MyRedPacketActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.red_packet_lv);
		AppDriver.waitFor(() -> list.getChildCount() > 0);

		assertEquals("¥3.00 未使用 " + R.drawable.red_packet_unused, packetRow(list));
		mine.findViewById(R.id.usedTab).performClick();
		AppDriver.idle();
		assertEquals("¥4.00 已使用 " + R.drawable.red_packet_overdue, packetRow(list));
		mine.findViewById(R.id.overdueTab).performClick();
		AppDriver.idle();
		assertEquals("¥6.00 已过期 " + R.drawable.red_packet_overdue, packetRow(list));
	}

	@Test
	public void claimingARedPacketLoggedOutIsRefused() {
		// Without a login the claim is refused before any packet is stored.
		MainActivity main = AppDriver.startApp();
		View icon = main.findViewById(R.id.red_packet_iv);
		AppDriver.waitFor(() -> icon.getVisibility() == View.VISIBLE);
		icon.performClick();
		ActivityInfo info = AppDriver.next(main, ActivityInfo.class);
		findByText(info.findViewById(android.R.id.content), Button.class, "领取红包").performClick();
		AppDriver.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.packets.isEmpty());
	}

	// ---- 7. my helpers ----

	@Test
	public void myHelpersListTheSendersWhoFollowTheCustomer() {
		// Two extra senders follow customer 1 with discounts 8.0 and 7.6, at positions the rows
		// show as 909m and 3.8km from the device.
		sender(2, "送货员小李", 30.60, 114.31, 8.0);
		sender(3, "送货员小张", 30.62, 114.33, 7.6);
		MainActivity main = startLoggedIn();
		MyBrotherActivity helpers = fromMyPage(main, R.id.my_brother, MyBrotherActivity.class);
		ListView list = (ListView) helpers.findViewById(R.id.brother_lv);
		AppDriver.waitFor(() -> list.getChildCount() == 2);
		assertEquals("送货员小李\n好评：\n3\n待配送：\n0\n已关注您,运费8折\n909m\n"
				+ "送货员小张\n好评：\n3\n待配送：\n0\n已关注您,运费8折\n3.8km\n", AppDriver.texts(list));
	}

	// ---- the client the jobs rest on ----

	@Test
	public void overlappingRequestsAreEachSigned() {
		AppDriver.startApp();
		final List<String> answers = new ArrayList<String>();
		// Forty lookups of products 1 to 18 (i mod 18, plus 1) are started without waiting, so
		// many are in flight together. Every one must answer ok; any failure would put its text
		// into the list instead.
		for (int i = 0; i < 40; i++) {
			Product.findById(1 + i % 18, new com.peldetia.common.BctClientCallback() {
				@Override
				public void onSuccess(Object obj) {
					answers.add("ok");
				}

				@Override
				public void onFailure(String error) {
					answers.add(error);
				}
			});
		}
		AppDriver.waitFor(() -> answers.size() == 40);
		assertEquals(java.util.Collections.nCopies(40, "ok"), answers);
	}

	// ---- helpers ----

	/** The seeded customer 13800000001 comes back: the app logs in with the saved account at its start. */
	private static MainActivity startLoggedIn() {
		// commit() writes the account before returning, so the app finds it when it starts. The
		// wait for the Session's customer marks the login as done.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("userName", "13800000001").putString("password", "123456").commit();
		MainActivity main = AppDriver.startApp();
		AppDriver.waitFor(() -> Session.getInstance().getCustomer() != null);
		return main;
	}

	/** Types the keyword into the search box and presses Enter; the one screen it opens. */
	private static <T extends android.app.Activity> T search(android.app.Activity from, Class<T> screen, String keyword) {
		EditText search = (EditText) from.findViewById(R.id.search);
		search.setText(keyword);
		// Enter is sent as both key down and key up, as a hardware key press would be. The
		// assertion after next() checks that only one screen was started.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		T opened = AppDriver.next(from, screen);
		assertNull(shadowOf(from).getNextStartedActivity());
		return opened;
	}

	private static ListView findTab(MainActivity main) {
		main.findViewById(R.id.find).performClick();
		// The find fragment's list exists only after the tab click, so it is looked up once
		// present. The three rows are the seeded shops near the default position.
		AppDriver.waitFor(() -> main.findViewById(R.id.find_lv) != null);
		ListView shops = (ListView) main.findViewById(R.id.find_lv);
		AppDriver.waitFor(() -> shops.getChildCount() == 3);
		return shops;
	}

	private static ProductDesActivity openFirstNewProduct(MainActivity main) {
		GridView fresh = (GridView) main.findViewById(R.id.recommend_gv);
		AppDriver.waitFor(() -> fresh.getCount() > 0);
		fresh.performItemClick(null, 0, 0);
		ProductDesActivity detail = AppDriver.next(main, ProductDesActivity.class);
		TextView name = (TextView) detail.findViewById(R.id.product_name_tv);
		AppDriver.waitFor(() -> name.getText().length() > 0);
		return detail;
	}

	private static <T extends android.app.Activity> T fromMyPage(MainActivity main, int entry, Class<T> screen) {
		// The my page shows the tips, which arrive after the login (as the tips badge shows).
		AppDriver.waitFor(() -> Session.getInstance().getTipsState() != null);
		main.findViewById(R.id.my).performClick();
		AppDriver.waitFor(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		return AppDriver.next(main, screen);
	}

	/** Scrolls the grid to its last row and lets the scroll come to rest. */
	private static void scrollToEnd(GridView grid) {
		// setSelection moves the grid but reports no scroll state change. So the app's scroll
		// listener, read from AbsListView's private field, is told by hand that scrolling has
		// stopped.
		grid.setSelection(grid.getCount() - 1);
		AppDriver.idle();
		try {
			java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
			f.setAccessible(true);
			((AbsListView.OnScrollListener) f.get(grid)).onScrollStateChanged(grid,
					AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// The adapter's items are Product objects, and getName gives the title each tile
			// shows.
			names.add(((Product) grid.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/** The customer's cart on the backend, "productxqty" in line order. */
	private String cart(int customerId) {
		// The read is synchronized on the store, so it does not interleave with changes made under
		// the same lock. The lines keep the order in which the cart map yields them.
		synchronized (store) {
			List<String> lines = new ArrayList<String>();
			for (Store.CartLine line : store.cart.values()) {
				if (line.customerId == customerId) {
					lines.add(line.productId + "x" + line.qty);
				}
			}
			return lines.toString();
		}
	}

	private void comment(int productId, String content, int secondsAfter) {
		Store.Comment c = new Store.Comment();
		c.id = secondsAfter;
		c.productId = productId;
		c.customerId = 1;
		c.content = content;
		// Times lie (100 − secondsAfter) before now, so a larger secondsAfter gives a later
		// comment. The id follows the same number.
		c.time = Store.now() - 100 + secondsAfter;
		store.comments.add(c);
	}

	private void favourite(int productId) {
		Store.Favorite f = new Store.Favorite();
		f.customerId = 1;
		f.productId = productId;
		f.time = Store.now();
		store.favorites.add(f);
	}

	private int packet(int id, double money, long end) {
		Store.Packet p = new Store.Packet();
		p.id = id;
		p.customerId = 1;
		p.activityId = 1;
		p.money = money;
		// The start lies 30 × 86400 before the end, in the units of Store.now().
		p.start = end - 30 * 86400L;
		p.end = end;
		store.packets.put(p.id, p);
		return p.id;
	}

	/** A sender following customer 1 with that discount (折), standing at lat, lng. */
	private void sender(int id, String name, double lat, double lng, double discount) {
		Store.Customer c = new Store.Customer();
		c.id = id;
		c.name = name;
		// The phone number is built from the id, so senders 2 and 3 get distinct numbers.
		c.telephone = "1380000000" + id;
		c.sender = true;
		c.senderPrice = 6;
		c.lat = lat;
		c.lng = lng;
		c.likes = 3;
		// follows maps the followed customer's id to the discount, so this sender follows customer
		// 1.
		c.follows.put(1, discount);
		store.customers.put(c.id, c);
	}

	/** The only row of the red packet list: money, state and icon. */
	private static String packetRow(ListView list) {
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		// getCreatedFromResId gives the drawable resource the icon was loaded from, so the state
		// icon is compared by resource id.
		ImageView icon = (ImageView) row.findViewById(R.id.red_packet_iv);
		return ((TextView) row.findViewById(R.id.packet_money_tv)).getText() + " "
				+ ((TextView) row.findViewById(R.id.state_tv)).getText() + " "
				+ shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static <T extends View> T findByText(View root, Class<T> type, String text) {
		// The cast to TextView holds only when type is TextView or a subclass, such as Button
		// here. The search is depth first and returns the first match, or null if none is under
		// root.
		if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findByText(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		assertNotNull(root);
		return null;
	}
}
