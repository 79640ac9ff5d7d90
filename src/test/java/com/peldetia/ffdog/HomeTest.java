/*
 * Launches the app against the stub backend and checks the home tab. It checks the six category
 * tiles' names in row order, the banner, tile and grid pictures, and the red packet icon. It also
 * checks that tapping hot sale replaces the new-products items in the grid with a differently
 * ordered list. The backend is started before the test and stopped after it, so the seeded data is
 * fresh.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.peldetia.ffdog.sdk.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: the app launches, the location arrives, and the home tab fills from the backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		AppDriver.stopBackend();
	}

	@Test
	public void homeTabShowsCategoriesNewAndHotProductsAndTheRedPacket() {
		MainActivity main = AppDriver.startApp();
		GridView grid = (GridView) main.findViewById(R.id.recommend_gv);
		TextView firstTile = (TextView) main.findViewById(R.id.row1_item1_tv);
		View redPacket = main.findViewById(R.id.red_packet_iv);
		// The backend holds an open red packet: its icon shows.
		AppDriver.waitFor(() -> grid.getCount() > 0 && firstTile.getText().length() > 0
				&& redPacket.getVisibility() == View.VISIBLE);

		// The tiles are read row by row, and each name is followed by one space, so the expected
		// string also ends with a space.
		int[] tiles = { R.id.row1_item1_tv, R.id.row1_item2_tv, R.id.row1_item3_tv,
				R.id.row2_item1_tv, R.id.row2_item2_tv, R.id.row2_item3_tv };
		StringBuilder names = new StringBuilder();
		for (int tile : tiles) {
			names.append(((TextView) main.findViewById(tile)).getText()).append(' ');
		}
		assertEquals("水果 蔬菜 零食 饮料 粮油 日用品 ", names.toString());
		// The banner, the category tiles and the grid's cells show their pictures.
		AppDriver.waitFor(() -> AppDriver.showsPicture(main.findViewById(R.id.banner_iv))
				&& AppDriver.showsPicture(main.findViewById(R.id.row1_item1_iv))
				&& AppDriver.showsPicture(grid.getChildAt(0).findViewById(R.id.recommend_iv)));

		// New products are those added this week: the seed's newest comes first, last month's is absent.
		List<String> fresh = names(grid);
		assertEquals("洪山菜薹 500g", fresh.get(0));
		assertTrue(!fresh.contains("周黑鸭鸭脖 200g"));

		// Hot sale lists what sold today, best seller first.
		main.findViewById(R.id.hot_sale_btn).performClick();
		// fresh is captured before the click. The wait ends once the grid's names differ from it,
		// so the hot-sale answer has replaced the adapter's items before they are read.
		AppDriver.waitFor(() -> !names(grid).equals(fresh));
		List<String> hot = names(grid);
		assertEquals("周黑鸭鸭脖 200g", hot.get(0));
		assertTrue(!hot.contains("洪山菜薹 500g"));
	}

	/**
	 * Reads names from the adapter's items, not from views, so rows that are not laid out still
	 * count. Every item must be a Product or the cast throws.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			names.add(((Product) grid.getItemAtPosition(i)).getName());
		}
		return names;
	}
}
