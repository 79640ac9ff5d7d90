/*
 * Robolectric tests that drive the account screens through real clicks against a stub backend.
 * Each test starts ShopServer in setUp, seeds rows in its Store and then uses AppDriver to start
 * screens, follow started activities and wait for results. Assertions read the latest toast, the
 * Session and BctClient singletons, the "user" preferences and the Store rows the app changed. The
 * helpers at the end share one path in through the my tab: logged out it offers a login dialog,
 * and logged in it shows MyPagerFragment, whose rows open the other screens.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.common.BctClient;
import com.peldetia.common.Session;
import com.peldetia.ffdog.fragment.MyPagerFragment;
import com.peldetia.ffdog.view.ClassifyView;
import com.peldetia.ffdog.view.NoScrollViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.ShopServer;
import stubserver.Store;

/** The account jobs: log in, register, reset the password, profile, addresses, my page, feedback, version. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** The seeded customer. */
	private static final String PHONE = "13800000001", PASSWORD = "123456";

	/**
	 * The stub backend for the current test; store is its data, seeded before the app starts and
	 * read afterwards to see what the app sent.
	 */
	private ShopServer server;
	private Store store;

	/**
	 * A fresh backend per test, so rows seeded or added by one test never reach the next.
	 */
	@Before
	public void setUp() {
		server = AppDriver.startBackend();
		store = server.store();
	}

	/**
	 * JUnit runs this after failed tests too, so a failure never leaves the backend running.
	 */
	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	// ---- log in ----

	@Test
	public void logInFromTheMyTabThenStartLoggedInNextTime() {
		// The app starts logged out, so openLogin goes through the my tab's login dialog.
		MainActivity main = AppDriver.startApp();
		LoginActivity login = openLogin(main);
		submitLogin(login, PHONE, PASSWORD);
		// A good login returns to MainActivity and finishes the login screen.
		AppDriver.next(login, MainActivity.class);
		assertTrue(login.isFinishing());
		// The seeded customer is key 1 in store.customers; both the session and the client's uid
		// have to carry its id.
		Store.Customer me = store.customers.get(1);
		assertEquals(me.id, Session.getInstance().getCustomer().getId());
		assertEquals(me.name, Session.getInstance().getCustomer().getName());
		assertEquals(me.id, BctClient.getInstance().getUid());
		// Login saves the phone and password under userName and password; the second start below
		// depends on them.
		SharedPreferences user = login.getSharedPreferences("user", Context.MODE_PRIVATE);
		assertEquals(PHONE, user.getString("userName", null));
		assertEquals(PASSWORD, user.getString("password", null));
		// Waiting for the tips state lets the work that follows login land before the app is
		// closed.
		AppDriver.waitFor(() -> Session.getInstance().getTipsState() != null);

		// The next start logs in from the saved account by itself.
		AppDriver.closeApp();
		// With the session and uid cleared, the checks below can pass only if the new start logs
		// in again from the saved preferences.
		Session.setInstance(null);
		BctClient.getInstance().setUid(0);
		AppDriver.startApp();
		AppDriver.waitFor(() -> Session.getInstance().getCustomer() != null);
		assertEquals(me.id, BctClient.getInstance().getUid());
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordIsRefused() {
		LoginActivity login = openLogin(AppDriver.startApp());
		// An empty password is refused on the device, so its toast is there at once; the wrong
		// password needs the backend's answer, hence waitFor.
		submitLogin(login, PHONE, "");
		assertEquals("帐号或密码不能为空", ShadowToast.getTextOfLatestToast());
		submitLogin(login, PHONE, "654321");
		AppDriver.waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Session.getInstance().getCustomer());
		assertFalse(login.isFinishing());
		// A refused login starts no activity and leaves the login screen open.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- register ----

	@Test
	public void registerWithTheSmsCodeThenLogInWithTheNewAccount() {
		LoginActivity login = openLogin(AppDriver.startApp());
		login.findViewById(R.id.quick_register_tv).performClick();
		RegisterActivity register = AppDriver.next(login, RegisterActivity.class);
		// The register pager cannot be swiped, so a change in getCurrentItem shows the app's own
		// buttons moved it.
		NoScrollViewPager pager = (NoScrollViewPager) register.findViewById(R.id.register_vp);
		String phone = "13912345678";
		type(pager, R.id.phone_et, phone);
		requestCode(pager);
		// liveCode reads the code the backend issued for this purpose ("register") and phone, as
		// the SMS would carry it.
		type(pager, R.id.code_et, store.liveCode("register", phone));
		pager.findViewById(R.id.confirm_btn).performClick();
		// Page 1 is the password page; confirm moves there without the code being checked yet.
		assertEquals(1, pager.getCurrentItem());

		type(pager, R.id.passwd_et, "pw1234");
		type(pager, R.id.cfm_et, "pw1234");
		pager.findViewById(R.id.submit_bt).performClick();
		AppDriver.waitFor(register::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The seeded customer plus the new one.
		assertEquals(2, store.customers.size());

		// The login screen is still open under the finished register screen, so the new account
		// logs in there directly.
		submitLogin(login, phone, "pw1234");
		AppDriver.next(login, MainActivity.class);
		assertEquals(phone, Session.getInstance().getCustomer().getTelephone());
	}

	@Test
	public void registerRefusesAMalformedPhoneAWrongCodeAndUnequalPasswords() {
		LoginActivity login = openLogin(AppDriver.startApp());
		login.findViewById(R.id.quick_register_tv).performClick();
		RegisterActivity register = AppDriver.next(login, RegisterActivity.class);
		NoScrollViewPager pager = (NoScrollViewPager) register.findViewById(R.id.register_vp);
		// Ten digits starting with 2 fail the phone check before any request is made.
		type(pager, R.id.phone_et, "2391234567");
		pager.findViewById(R.id.get_code_btn).performClick();
		assertEquals("请正确填写电话号码", ShadowToast.getTextOfLatestToast());
		// Confirm with no code asked for yet is refused on the device.
		pager.findViewById(R.id.confirm_btn).performClick();
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());

		String phone = "13912345678";
		type(pager, R.id.phone_et, phone);
		requestCode(pager);
		String code = store.liveCode("register", phone);
		// The backend checks the code: a wrong one registers nothing and leads back to it.
		type(pager, R.id.code_et, code.equals("000000") ? "111111" : "000000");
		pager.findViewById(R.id.confirm_btn).performClick();
		assertEquals(1, pager.getCurrentItem());
		type(pager, R.id.passwd_et, "pw1234");
		type(pager, R.id.cfm_et, "pw1234");
		pager.findViewById(R.id.submit_bt).performClick();
		AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the backend's refusal the pager goes back to the phone page and no customer is
		// added.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(1, store.customers.size());
		// A phone changed after the code was sent is caught on the phone page: confirm stays on
		// page 0.
		type(pager, R.id.phone_et, "13912345679");
		type(pager, R.id.code_et, code);
		pager.findViewById(R.id.confirm_btn).performClick();
		assertEquals("请检查电话是否正确", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pager.getCurrentItem());

		// Unequal passwords register nothing.
		type(pager, R.id.phone_et, phone);
		// Back to the phone the code was sent to, so confirm moves on again.
		pager.findViewById(R.id.confirm_btn).performClick();
		assertEquals(1, pager.getCurrentItem());
		type(pager, R.id.passwd_et, "pw1234");
		type(pager, R.id.cfm_et, "pw1235");
		pager.findViewById(R.id.submit_bt).performClick();
		// Unequal passwords are refused on the device, so no waitFor is needed and nothing reaches
		// the backend.
		assertEquals("密码不相同", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.customers.size());

		// A phone that has an account gets no code: the backend's refusal is shown.
		type(pager, R.id.phone_et, PHONE);
		// PHONE already has an account, so the backend refuses to send a code and none is stored.
		pager.findViewById(R.id.get_code_btn).performClick();
		AppDriver.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(store.liveCode("register", PHONE));
	}

	// ---- reset the password ----

	@Test
	public void resetThePasswordWithTheSmsCode() {
		LoginActivity login = openLogin(AppDriver.startApp());
		login.findViewById(R.id.forget_pwd_tv).performClick();
		ForgetPwdActivity forget = AppDriver.next(login, ForgetPwdActivity.class);
		// Unlike registration, this screen uses a plain ViewPager.
		ViewPager pager = (ViewPager) forget.findViewById(R.id.forget_vp);
		type(pager, R.id.phone_et, PHONE);
		requestCode(pager);
		// The purpose "password" keeps this code apart from register codes for the same phone.
		type(pager, R.id.code_et, store.liveCode("password", PHONE));
		pager.findViewById(R.id.next_btn).performClick();
		assertEquals(1, pager.getCurrentItem());
		type(pager, R.id.passwd_et, "newpw1");
		type(pager, R.id.cfm_et, "newpw1");
		pager.findViewById(R.id.submit_btn).performClick();
		AppDriver.waitFor(forget::isFinishing);
		assertEquals("重置成功", ShadowToast.getTextOfLatestToast());

		submitLogin(login, PHONE, PASSWORD);
		// After the reset the old password is refused by the backend.
		AppDriver.waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		submitLogin(login, PHONE, "newpw1");
		AppDriver.next(login, MainActivity.class);
		// Id 1 is the seeded customer, now logged in with the new password.
		assertEquals(1, Session.getInstance().getCustomer().getId());
	}

	@Test
	public void resetRefusesAWrongCodeAndUnequalPasswords() {
		LoginActivity login = openLogin(AppDriver.startApp());
		login.findViewById(R.id.forget_pwd_tv).performClick();
		ForgetPwdActivity forget = AppDriver.next(login, ForgetPwdActivity.class);
		ViewPager pager = (ViewPager) forget.findViewById(R.id.forget_vp);
		// Ten digits, one short of a valid phone.
		type(pager, R.id.phone_et, "1380000000");
		pager.findViewById(R.id.get_code_btn).performClick();
		assertEquals("请正确填写电话号码", ShadowToast.getTextOfLatestToast());

		type(pager, R.id.phone_et, PHONE);
		requestCode(pager);
		String code = store.liveCode("password", PHONE);
		// A code sent to PHONE typed with another phone is refused before page 1.
		type(pager, R.id.phone_et, "13800000002");
		type(pager, R.id.code_et, code);
		pager.findViewById(R.id.next_btn).performClick();
		assertEquals("请检查手机或验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pager.getCurrentItem());

		// The backend checks the code when the password is submitted.
		type(pager, R.id.phone_et, PHONE);
		// With the right phone and a wrong code, next still moves on; the backend checks the code
		// only when the password is submitted.
		type(pager, R.id.code_et, code.equals("000000") ? "111111" : "000000");
		pager.findViewById(R.id.next_btn).performClick();
		assertEquals(1, pager.getCurrentItem());
		type(pager, R.id.passwd_et, "newpw1");
		type(pager, R.id.cfm_et, "newpw1");
		pager.findViewById(R.id.submit_btn).performClick();
		AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused reset keeps the screen open so the user can retry.
		assertFalse(forget.isFinishing());
		type(pager, R.id.passwd_et, "newpw1");
		type(pager, R.id.cfm_et, "newpw2");
		pager.findViewById(R.id.submit_btn).performClick();
		assertEquals("输入密码不同", ShadowToast.getTextOfLatestToast());
		// Neither failed submit used up the code: the store still holds the same live one.
		assertEquals(code, store.liveCode("password", PHONE));
	}

	// ---- personal center ----

	@Test
	public void afterLoggingOutTheCartTabStillOpens() {
		// One cart line for the seeded customer, so the cart tab has a row to show.
		Store.CartLine line = new Store.CartLine();
		line.id = 1;
		line.customerId = 1;
		line.productId = 8;
		line.qty = 1;
		store.cart.put(line.id, line);
		// With a saved account in preferences the app logs itself in on start, as the first test
		// shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("userName", PHONE).putString("password", PASSWORD).commit();
		MainActivity main = AppDriver.startApp();
		// Both the cart and the tips are loaded before the logout starts.
		AppDriver.waitFor(() -> Session.getInstance().getShopcart() != null && Session.getInstance().getTipsState() != null);
		PersonalCenterActivity center = openPersonalCenter(main);
		center.findViewById(R.id.exit).performClick();
		AppDriver.next(center, LoginActivity.class);

		// The app opened again, logged out: the cart tab opens on the cart kept from before, whose
		// receiver row has no buyer to show.
		AppDriver.closeApp();
		// Started again with no saved account, the cart tab shows the cart kept from before.
		MainActivity again = AppDriver.startApp();
		again.findViewById(R.id.shopping_cart).performClick();
		AppDriver.waitFor(() -> again.findViewById(R.id.shoping_lv) != null
				&& ((ListView) again.findViewById(R.id.shoping_lv)).getChildCount() > 0);
		// The receiver row is empty, since no customer is logged in.
		assertEquals("", ((TextView) again.findViewById(R.id.receiver_tv)).getText().toString());
	}

	@Test
	public void personalCenterRenamesChangesTheAvatarAndLogsOut() throws Exception {
		MainActivity main = logIn();
		PersonalCenterActivity center = openPersonalCenter(main);
		TextView name = (TextView) center.findViewById(R.id.name_tv);
		// The seeded name arrives from the backend after the screen opens.
		AppDriver.waitFor(() -> "送货员小王".equals(name.getText().toString()));

		// Rename through the action bar's confirm item.
		center.findViewById(R.id.alter_name_rl).performClick();
		// Peeking leaves the request in place for AppDriver.next; its intent is kept so the result
		// can be fed back below.
		Intent asked = shadowOf(center).peekNextStartedActivityForResult().intent;
		AlterUsernameActivity alter = AppDriver.next(center, AlterUsernameActivity.class);
		EditText nameEt = (EditText) alter.findViewById(R.id.name_et);
		assertEquals("送货员小王", nameEt.getText().toString());
		nameEt.setText("小王");
		assertTrue(shadowOf(alter).getOptionsMenu().findItem(R.id.action_confirm) != null);
		// Robolectric does not tap menu items, so the selection is called directly with a
		// RoboMenuItem.
		alter.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
		AppDriver.waitFor(alter::isFinishing);
		assertEquals("小王", store.customers.get(1).name);
		// Under Robolectric the result has to be delivered by hand; the center takes the new name
		// from it.
		shadowOf(center).receiveResult(asked, shadowOf(alter).getResultCode(), shadowOf(alter).getResultIntent());
		assertEquals("小王", name.getText().toString());

		// A new avatar: picked from the album, cropped, uploaded and set as the photo.
		center.findViewById(R.id.alter_head_rl).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the avatar dialog is the album choice, as the ACTION_PICK check below
		// confirms.
		shadowOf(dialog).clickOnItem(1);
		Intent pick = shadowOf(center).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(center).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(center).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// No crop app runs here, so the test writes a JPEG itself to the file the crop intent
		// named as output.
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap cropped = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(center).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The upload is done once the customer row has a photo key, which has to name a stored
		// file.
		AppDriver.waitFor(() -> store.customers.get(1).photo != null);
		assertTrue(store.files.containsKey(store.customers.get(1).photo));

		// Log out: the saved account is cleared and the login screen opens.
		center.findViewById(R.id.exit).performClick();
		AppDriver.next(center, LoginActivity.class);
		assertTrue(center.isFinishing());
		// Logging out finishes the home screen too, not just the center.
		assertTrue(main.isFinishing());
		assertEquals("成功退出", ShadowToast.getTextOfLatestToast());
		assertNull(Session.getInstance().getCustomer());
		assertEquals(0, BctClient.getInstance().getUid());
		// The saved account name is set to "" rather than removed.
		assertEquals("", center.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userName", null));
	}

	@Test
	public void aRenameToNothingShowsTheBackendsRefusal() {
		PersonalCenterActivity center = openPersonalCenter(logIn());
		center.findViewById(R.id.alter_name_rl).performClick();
		AlterUsernameActivity alter = AppDriver.next(center, AlterUsernameActivity.class);
		((EditText) alter.findViewById(R.id.name_et)).setText("");
		// The empty name reaches the backend; its refusal leaves the screen open and the stored
		// name unchanged.
		alter.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
		AppDriver.waitFor(() -> "名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(alter.isFinishing());
		assertEquals("送货员小王", store.customers.get(1).name);
	}

	// ---- addresses ----

	@Test
	public void addAnAddressThenDeleteItAndTheSessionAddressFollows() {
		// Address 50 is seeded before login, so the session picks it as the current address.
		Store.Address home = new Store.Address();
		home.id = 50;
		home.customerId = 1;
		home.name = "王师傅";
		home.telephone = "13800000002";
		home.address = "江汉路1号";
		store.addresses.put(home.id, home);
		PersonalCenterActivity center = openPersonalCenter(logIn());
		assertEquals(50, Session.getInstance().getcAddress().getId());
		center.findViewById(R.id.my_address_tv).performClick();
		ManagerAddress manager = AppDriver.next(center, ManagerAddress.class);
		ListView list = (ListView) manager.findViewById(R.id.address_lv);
		AppDriver.waitFor(() -> list.getCount() == 1);
		// texts gives each text of the row followed by a newline: name, phone, address.
		assertEquals("王师傅\n13800000002\n江汉路1号\n", AppDriver.texts(list.getAdapter().getView(0, null, list)));

		manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		// The request is kept so the add screen's result can be replayed into the manager.
		Intent asked = shadowOf(manager).peekNextStartedActivityForResult().intent;
		AddAdressActivity add = AppDriver.next(manager, AddAdressActivity.class);
		// The new address form starts filled with the customer's name and phone.
		assertEquals("送货员小王", ((EditText) add.findViewById(R.id.buyer_et)).getText().toString());
		assertEquals(PHONE, ((EditText) add.findViewById(R.id.phone_et)).getText().toString());
		type(add.getWindow().getDecorView(), R.id.address_et, "中山大道100号");
		clickButton(add, "保存");
		AppDriver.waitFor(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The session's current address moves to the new one, whose id is its key in the store.
		Store.Address added = store.addresses.get(Session.getInstance().getcAddress().getId());
		assertEquals("中山大道100号", added.address);
		assertEquals(1, added.customerId);
		shadowOf(manager).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Replaying the result reloads the list: two rows, with the new address first.
		assertEquals(2, list.getCount());
		assertTrue(AppDriver.texts(list.getAdapter().getView(0, null, list)).contains("中山大道100号"));

		// Long-press the new address and delete it: the session falls back to the one left.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Row 0 is the new address; confirming deletes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> list.getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Deletion only marks the store row, so the test can still read it.
		assertTrue(added.deleted);
		// With the current address gone, the session falls back to the one left.
		assertEquals(50, Session.getInstance().getcAddress().getId());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> list.getCount() == 0);
		assertTrue(home.deleted);
		// Deleting the last address leaves the session with no current address.
		assertNull(Session.getInstance().getcAddress());
	}

	@Test
	public void anAddressNeedsEveryField() {
		PersonalCenterActivity center = openPersonalCenter(logIn());
		center.findViewById(R.id.my_address_tv).performClick();
		ManagerAddress manager = AppDriver.next(center, ManagerAddress.class);
		manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		AddAdressActivity add = AppDriver.next(manager, AddAdressActivity.class);
		type(add.getWindow().getDecorView(), R.id.address_et, "中山大道100号");
		// The buyer field comes prefilled; emptying it makes the form incomplete.
		type(add.getWindow().getDecorView(), R.id.buyer_et, "");
		clickButton(add, "保存");
		assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// A refused form stores no address.
		assertTrue(store.addresses.isEmpty());
	}

	// ---- my page ----

	@Test
	public void myPageShowsTheCountersAndTipsAndOpensEachEntry() {
		// Order 1 is unpaid and unread; order 2 is paid, received and already read by the buyer.
		order(1, Store.PAY_UNPAYED, Store.SHIP_UNSHIPPED, false);
		order(2, Store.PAY_PAYED, Store.SHIP_RECEIVED, true);
		MainActivity main = logIn();
		// The home screen's overlay icon has to show before the my tab is opened.
		AppDriver.waitFor(() -> main.findViewById(R.id.iconOverlays).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.my).performClick();
		AppDriver.idle();
		View page = MyPagerFragment.getInstance().getView();
		ClassifyView noPay = (ClassifyView) page.findViewById(R.id.no_pay);
		TextView name = (TextView) page.findViewById(R.id.name_tv);
		AppDriver.waitFor(() -> "1".equals(noPay.getText()) && "送货员小王".equals(name.getText().toString()));
		int[] counters = { R.id.no_pay, R.id.no_ship, R.id.no_receive, R.id.no_comment, R.id.finish };
		StringBuilder shown = new StringBuilder();
		for (int id : counters) {
			View counter = page.findViewById(id);
			// Each counter's texts joined by spaces, then "• " if its tip dot shows and "| " if
			// not.
			shown.append(AppDriver.texts(counter).replace('\n', ' '))
					.append(counter.findViewById(R.id.tips_iv).getVisibility() == View.VISIBLE ? "• " : "| ");
		}
		// The unpaid order is new to the buyer (a tip); the finished one, not yet commented, was already read.
		assertEquals("1 待付款 • 0 待发货 | 0 待收货 | 1 待评论 | 1 已完成 | ", shown.toString());

		// Each row: the entry's view id, the activity it has to start and its expected "stutas"
		// extra, null where none is sent.
		Object[][] entries = {
				{ R.id.no_pay, OrderClassifyActivity.class, "unpayed" }, { R.id.no_ship, OrderClassifyActivity.class, "unship" },
				{ R.id.no_receive, OrderClassifyActivity.class, "unreceive" }, { R.id.finish, OrderClassifyActivity.class, "finish" },
				{ R.id.no_comment, OrderClassifyActivity.class, "uncomment" }, { R.id.allindent, AllOrderAcrivity.class, null },
				{ R.id.my_red, MyRedPacketActivity.class, null }, { R.id.my_favorite, MyFavoriteActivity.class, null },
				{ R.id.my_sender, RegisterSender.class, null }, { R.id.my_brother, MyBrotherActivity.class, null },
				{ R.id.feedback, FeedbackActivity.class, null }, { R.id.sys_info, SystemInfoActivity.class, null },
				{ R.id.userinfo_rl, PersonalCenterActivity.class, null } };
		for (Object[] entry : entries) {
			page.findViewById((Integer) entry[0]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass checks only the
			// one its own click started.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
			assertEquals(entry[2], started.getStringExtra("stutas"));
		}
		page.findViewById(R.id.customer_service).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	// ---- feedback and version ----

	@Test
	public void feedbackIsStoredOnTheBackendAndEmptyTextIsRefused() {
		FeedbackActivity feedback = openFromMyPage(logIn(), R.id.feedback, FeedbackActivity.class);
		clickButton(feedback, "提交");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(feedback.getWindow().getDecorView(), R.id.feedback_et, "配送很快，希望多些水果");
		clickButton(feedback, "提交");
		AppDriver.waitFor(feedback::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.feedback.size());
		// Each feedback row holds the customer id as text, then the message.
		assertEquals("1", store.feedback.get(0)[0]);
		assertEquals("配送很快，希望多些水果", store.feedback.get(0)[1]);
	}

	@Test
	public void versionShowsTheManifestsVersion() {
		SystemInfoActivity info = openFromMyPage(logIn(), R.id.sys_info, SystemInfoActivity.class);
		// The version text is the manifest's version name with a prefix.
		assertEquals("版本号 1.0.1", ((TextView) info.findViewById(R.id.info_tv)).getText().toString());
	}

	// ---- helpers ----

	private <T extends Activity> T openFromMyPage(MainActivity main, int entry, Class<T> screen) {
		// Switches to the my tab and lets the main looper run, so the fragment's view exists
		// before it is searched.
		main.findViewById(R.id.my).performClick();
		AppDriver.idle();
		MyPagerFragment.getInstance().getView().findViewById(entry).performClick();
		return AppDriver.next(main, screen);
	}

	/** An order of the seeded customer at the first shop, already read by them or not. */
	private void order(int id, int payStatus, int shipStatus, boolean read) {
		Store.Order o = new Store.Order();
		o.id = id;
		o.buyerId = 1;
		o.supplierId = 1;
		o.sn = "SN" + id;
		o.payStatus = payStatus;
		o.shipStatus = shipStatus;
		// Time goes back by id seconds, so order 1 is newer than order 2.
		o.time = System.currentTimeMillis() / 1000 - id;
		if (read) {
			// readers holds the ids of customers who have read the order; adding 1 marks it read
			// by the seeded buyer.
			o.readers.add(1);
		}
		store.orders.put(id, o);
	}

	/** Clicks the button with that label (the layout wires it by android:onClick). */
	private static void clickButton(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the label, so a duplicated or renamed button fails the test
		// instead of clicking the wrong one.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	/** Logs the seeded customer in from the my tab; back on the home screen with the tips loaded. */
	private MainActivity logIn() {
		MainActivity main = AppDriver.startApp();
		LoginActivity login = openLogin(main);
		submitLogin(login, PHONE, PASSWORD);
		AppDriver.next(login, MainActivity.class);
		// Waiting for the tips state makes the my page's counters and dots ready for the caller.
		AppDriver.waitFor(() -> Session.getInstance().getTipsState() != null);
		return main;
	}

	/** The my tab, logged in, shows the my page; its head row opens the personal center. */
	private static PersonalCenterActivity openPersonalCenter(MainActivity main) {
		main.findViewById(R.id.my).performClick();
		AppDriver.idle();
		MyPagerFragment.getInstance().getView().findViewById(R.id.userinfo_rl).performClick();
		return AppDriver.next(main, PersonalCenterActivity.class);
	}

	/** Asks for an SMS code and waits until the app has it: the button then counts down. */
	private static void requestCode(View page) {
		TextView button = (TextView) page.findViewById(R.id.get_code_btn);
		// An array so the anonymous watcher can set a flag the lambda reads; captured locals must
		// be effectively final.
		boolean[] counting = { false };
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// |= keeps the flag set once any text starting with the countdown prefix has
				// appeared, whatever the button shows later.
				counting[0] |= s.toString().startsWith("重置: ");
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The watcher is attached before the click, so the first countdown text cannot be missed.
		button.performClick();
		AppDriver.waitFor(() -> counting[0]);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The my tab, logged out, asks to log in; its "登录" opens the login screen. */
	private static LoginActivity openLogin(MainActivity main) {
		main.findViewById(R.id.my).performClick();
		// Logged out, the my tab opens the login dialog; its positive button starts LoginActivity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return AppDriver.next(main, LoginActivity.class);
	}

	private static void submitLogin(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.account_et)).setText(phone);
		((EditText) login.findViewById(R.id.pwd_et)).setText(password);
		// The login screen reads both fields when the button is clicked, so they are filled first.
		login.findViewById(R.id.login_btn).performClick();
	}
}
