/*
 * Runs the app inside Robolectric against a local stub shop server, the way a user would.
 * startBackend() must come first in each test: it stops whatever the previous test left behind,
 * starts the server and puts the app's static singletons back to the state of a new process.
 * startApp() then launches MainActivity and feeds the location device. stopBackend() lets pending
 * requests drain, then closes the app and the server. Every backend answer arrives on the main
 * looper, so tests see results through waitFor() and idle(); call(), refused() and next() build
 * one-step-at-a-time actions on that loop.
 */
package com.peldetia.ffdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.ShopServer;

/** Drives the app as a user would: starts the stub backend, the launcher activity and the location device. */
public final class AppDriver {

	/** The port of the manifest's base_url. */
	public static final int PORT = 8931;
	/** Where the seeded shops stand. */
	public static final double LATITUDE = 30.5928, LONGITUDE = 114.3055;

	/**
	 * The running stub backend, null between tests; stopBackend() checks it to decide whether
	 * there is anything to drain.
	 */
	private static ShopServer server;
	/** The launched app, closed when the backend stops: several fragments are static singletons, which the next test's app could not add while this one holds them. */
	private static ActivityController<MainActivity> app;

	private AppDriver() {
	}

	/**
	 * Calls stopBackend() first, so a test that skipped its teardown cannot leave a server on PORT
	 * or an open app behind. The Session is cleared so that no logged-in customer carries over
	 * into the new app.
	 */
	public static ShopServer startBackend() {
		stopBackend();
		server = ShopServer.start(PORT);
		Session.setInstance(null);
		freshProcess();
		return server;
	}

	/**
	 * A test is a fresh start of the app, but Robolectric keeps static fields from test to test:
	 * the singleton fragments (added to an earlier test's activity) and the process-wide statics
	 * are set back as a new process would have them.
	 */
	private static void freshProcess() {
		try {
			// Each listed fragment gets a new instance from its declared no-argument constructor,
			// which setAccessible lets run even when it is private. Every class here must have a
			// static field named instance; a missing one ends in the IllegalStateException below.
			for (Class<?> c : new Class<?>[] { com.peldetia.ffdog.fragment.HomePagerFragment.class,
					com.peldetia.ffdog.fragment.FindPageFragment.class, com.peldetia.ffdog.fragment.MyPagerFragment.class,
					com.peldetia.ffdog.fragment.MySendPagerFragment.class, com.peldetia.ffdog.fragment.NullCartFragment.class }) {
				java.lang.reflect.Constructor<?> make = c.getDeclaredConstructor();
				make.setAccessible(true);
				setStatic(c, "instance", make.newInstance());
			}
			// These singletons are nulled instead of replaced, so the app builds them again on
			// first use.
			for (Class<?> c : new Class<?>[] { BctClient.class, com.peldetia.common.WizardAlertDialog.class,
					com.peldetia.ffdog.utils.ActivityContainer.class, com.peldetia.pay.wx.Wxpay.class }) {
				setStatic(c, "instance", null);
			}
			// MainActivity's static current-fragment pointer and its flags go back to null and
			// false, as a new process would start them.
			setStatic(MainActivity.class, "mCurrentFragment", null);
			setStatic(MainActivity.class, "hasNoShip", false);
			setStatic(MainActivity.class, "hasOrder", false);
			setStatic(MainActivity.class, "isGoPay", false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Field.set takes a null receiver for a static field, so no instance is needed.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Settling only happens while a server runs. The finally block still closes the app and stops
	 * the server when settle() times out, so a failing test does not hold the port for the next
	 * one.
	 */
	public static void stopBackend() {
		try {
			if (server != null) {
				settle();
			}
		} finally {
			closeApp();
			if (server != null) {
				server.stop();
				server = null;
			}
		}
	}

	/**
	 * Lets the answers still on their way reach this test's app, and the requests they start in
	 * turn: the next test's app must not get them. The pool's counts miss a request for the moment
	 * a thread takes it up, so they must agree on three looks in a row.
	 */
	private static void settle() {
		java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor) BctClient.getInstance().getThreadPool();
		// quiet sits in an array so the lambda can update it. Each waitFor pass adds one when no
		// task is pending and the looper is idle, and resets it to 0 otherwise. If the passes see
		// idle, busy, idle, idle, idle, the count goes 1, 0, 1, 2, 3, and only then does settle()
		// return.
		int[] quiet = { 0 };
		waitFor(() -> (quiet[0] = requests.getCompletedTaskCount() == requests.getTaskCount()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 3);
	}

	/** The network goes away: the app's requests fail until backendUp(). */
	public static void backendDown() {
		// Settling first delivers the answers already in flight, so only requests made after this
		// point meet the stopped server.
		settle();
		server.stop();
	}

	/** The network is back, to a backend freshly started from its seed. */
	public static ShopServer backendUp() {
		// A new server instance on the same port. The field is replaced, so smsCode() and
		// stopBackend() use it from now on.
		server = ShopServer.start(PORT);
		return server;
	}

	/** The SMS code the backend sent to the phone for purpose ("register" or "password"). */
	public static String smsCode(String purpose, String phone) {
		return server.store().liveCode(purpose, phone);
	}

	/** Closes the launched app (as when its process ends). */
	public static void closeApp() {
		if (app != null) {
			// Forgotten first: an app that fails to close must not fail every later test too.
			ActivityController<MainActivity> closing = app;
			app = null;
			// The activity ends in the order Android uses for a resumed activity: pause, stop,
			// then destroy.
			closing.pause().stop().destroy();
		}
	}

	/** Starts the manifest's launcher activity, gives the location device a position and waits for the home tab. */
	public static MainActivity startApp() {
		return startApp(LATITUDE, LONGITUDE);
	}

	/** As startApp(), with the location device standing at latitude, longitude. */
	public static MainActivity startApp(double latitude, double longitude) {
		Context context = RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest like a home-screen launch, so the test fails if
		// the launcher entry no longer points at MainActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity", launch);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume. The location fix is given
		// only after that, once the app has had its chance to ask for updates. The wait for the
		// fragment tagged home marks the first screen as shown.
		app = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity main = app.get();
		giveLocation(latitude, longitude);
		waitFor(() -> main.getFragmentManager().findFragmentByTag("home") != null);
		return main;
	}

	public static void giveLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app receives it whichever one it listens to. The
		// fix's wall-clock and elapsed-realtime times are set to now so it is current, and idle()
		// delivers it on the main looper.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			location.setAccuracy(10);
			shadowOf(manager).simulateLocation(location);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the backend's answers arrive, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second limit is wall time, not looper time, because answers come from pool
		// threads. Each pass runs the looper, checks the condition, then sleeps 20 ms so those
		// threads can progress. An interrupt keeps the thread's flag set and ends the wait without
		// another check.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		fail("timed out waiting");
	}

	/** Runs an sdk call and waits for its answer; a refusal fails the test with its text. */
	public static Object call(Consumer<BctClientCallback> request) {
		// One-element arrays let the anonymous callback pass values out. A null success is stored
		// as Boolean.TRUE and a null failure text as "", so either kind of answer still ends the
		// wait.
		Object[] answer = new Object[1];
		String[] refusal = new String[1];
		request.accept(new BctClientCallback() {
			@Override
			public void onSuccess(Object obj) {
				answer[0] = obj == null ? Boolean.TRUE : obj;
			}

			@Override
			public void onFailure(String s) {
				refusal[0] = s == null ? "" : s;
			}
		});
		waitFor(() -> answer[0] != null || refusal[0] != null);
		if (refusal[0] != null) {
			// refused() looks for the "refused: " prefix to tell a backend refusal from any other
			// failed assertion.
			throw new AssertionError("refused: " + refusal[0]);
		}
		return answer[0];
	}

	/** Runs an sdk call that the backend must refuse, and gives its text. */
	public static String refused(Consumer<BctClientCallback> request) {
		try {
			call(request);
		} catch (AssertionError e) {
			// Timeouts and other assertion failures pass through unchanged; only a refusal is
			// turned into its text. A call that succeeds fails further down with "not refused".
			if (e.getMessage() == null || !e.getMessage().startsWith("refused: ")) {
				throw e;
			}
			return e.getMessage().substring("refused: ".length());
		}
		throw new AssertionError("not refused");
	}

	/** Waits until the activity started the given screen, then starts it with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the activity's started queue, so each
		// started screen is returned once. Robolectric does not launch the screen itself, so it is
		// built and set up here with the very intent the app sent.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** Whether the image view holds a loaded picture (a bitmap). */
	public static boolean showsPicture(View view) {
		android.graphics.drawable.Drawable d = ((ImageView) view).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	/** The texts of the shown views under root, one a line. */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// An invisible or gone view hides its whole subtree, so nothing below it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit texts are TextViews too, so their labels appear as well; empty texts
		// add no line. Children follow their parent in depth-first order.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
