/*
 * Runs the home screen's bottom tabs under Robolectric, with a backend that AppDriver starts
 * before each test and stops after it. One test follows the empty-cart page and its button back to
 * the home page. The other taps the my and grab tabs while logged out and checks the dialog that
 * each one raises.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.peldetia.ffdog.fragment.HomePagerFragment;
import com.peldetia.ffdog.fragment.NullCartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bottom tabs of the home screen switch their pages; the logged-out ones ask for a login. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	private MainActivity main;

	@Before
	public void setUp() {
		AppDriver.startBackend();
		main = AppDriver.startApp();
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	@Test
	public void emptyCartTabLeadsBackHome() {
		main.findViewById(R.id.shopping_cart).performClick();
		AppDriver.idle();
		// Both fragments are checked, so the cart page must replace the home page, not sit over
		// it.
		assertTrue(NullCartFragment.getInstance().isVisible());
		assertFalse(HomePagerFragment.getInstance().isVisible());
		// The text is matched literally, so rewording that string breaks this check.
		assertTrue(AppDriver.texts(NullCartFragment.getInstance().getView()).contains("购物车是空的"));

		NullCartFragment.getInstance().getView().findViewById(R.id.goShop_btn).performClick();
		AppDriver.idle();
		assertTrue(HomePagerFragment.getInstance().isVisible());
		assertFalse(NullCartFragment.getInstance().isVisible());
		// Going home must also move the radio check and MainActivity's current-fragment record,
		// not only show the page.
		assertTrue(((RadioButton) main.findViewById(R.id.home)).isChecked());
		assertEquals(HomePagerFragment.getInstance(), MainActivity.getmCurrentFragment());
	}

	@Test
	public void myAndGrabTabsAskALoggedOutUserToLogIn() {
		main.findViewById(R.id.my).performClick();
		// No AppDriver.idle runs before this, so the click handler is expected to show the dialog
		// at once.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("您还没有登录，请先登录", shadowOf(dialog).getMessage().toString());
		// The page stays home, and so does the checked tab.
		assertTrue(HomePagerFragment.getInstance().isVisible());
		assertTrue(((RadioButton) main.findViewById(R.id.home)).isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button is expected to open LoginActivity from main.
		AppDriver.next(main, LoginActivity.class);

		main.findViewById(R.id.grab).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("您还没有登录，请先登录", shadowOf(dialog).getMessage().toString());
		// Unlike the my tab, the grab tab stays checked while its dialog shows.
		assertTrue(((RadioButton) main.findViewById(R.id.grab)).isChecked());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(dialog.isShowing());
		// Cancelling must put the check back on home and keep the home page showing.
		assertTrue(((RadioButton) main.findViewById(R.id.home)).isChecked());
		assertTrue(HomePagerFragment.getInstance().isVisible());
	}
}
