/*
 * Runs the app once against the stub backend and prints the title and every visible text of the
 * opening screen.
 */
package com.peldetia.ffdog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stub backend and the app as Android does, gives the
 * location device a position, and prints the texts of the screen that opens. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		AppDriver.startBackend();
		try {
			MainActivity main = AppDriver.startApp();
			// Waits until the recommended grid has items, so the printout includes the products
			// loaded from the backend.
			AppDriver.waitFor(() -> main.findViewById(R.id.recommend_gv) != null
					&& ((android.widget.GridView) main.findViewById(R.id.recommend_gv)).getCount() > 0);
			System.out.println("---- " + main.getTitle() + " ----");
			System.out.print(AppDriver.texts(main.getWindow().getDecorView()));
		} finally {
			AppDriver.stopBackend();
		}
	}
}
