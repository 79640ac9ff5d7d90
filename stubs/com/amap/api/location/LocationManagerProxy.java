// Stand-in for the AMap location SDK: hands location requests on to Android's own LocationManager.
// The AMap "lbs" provider maps to Android's network provider; setGpsEnable(true) adds the GPS
// provider. Each android Location is wrapped into an AMapLocation (address from android's Geocoder
// when it knows one) and handed to the AMapLocationListener on the main thread. Under Robolectric
// the shadow location manager is the device: ShadowLocationManager.simulateLocation(...) with a
// "gps" or "network" Location reaches the app once the main looper runs.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private static final String TAG = "LocationManagerProxy";
	/** AMap's own provider: network positioning (cell towers, Wi-Fi). */
	private static final String LBS_PROVIDER = "lbs";

	private static LocationManagerProxy instance;

	private final Context context;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Request> requests = new ArrayList<Request>();
	private boolean gpsEnabled;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new LocationManagerProxy(app);
		}
		return instance;
	}

	/**
	 * Starts fixes for the listener: every minTime ms at most, and only after moving minDistance
	 * metres. provider is "lbs" (network) or one of Android's provider names.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		Request request = new Request(listener, androidProvider(provider), minTime, minDistance);
		requests.add(request);
		request.start();
	}

	/** Also use the GPS provider for the current and later requests, or stop using it. */
	public void setGpsEnable(boolean enable) {
		if (gpsEnabled == enable) {
			return;
		}
		gpsEnabled = enable;
		for (Request request : requests) {
			request.stop();
			request.start();
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).listener == listener) {
				requests.remove(i).stop();
			}
		}
	}

	/** Stops every request; the next getInstance makes a fresh proxy. */
	public void destroy() {
		for (Request request : requests) {
			request.stop();
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private static String androidProvider(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)
				|| LocationManager.NETWORK_PROVIDER.equals(provider)
				|| LocationManager.PASSIVE_PROVIDER.equals(provider)) {
			return provider;
		}
		if (!LBS_PROVIDER.equals(provider)) {
			Log.w(TAG, "unknown provider " + provider + ", using network positioning");
		}
		return LocationManager.NETWORK_PROVIDER;
	}

	/** The street address Android's geocoder gives for the position, or "" when it knows none. */
	private String addressOf(Location location) {
		if (!Geocoder.isPresent()) {
			return "";
		}
		try {
			List<Address> found = new Geocoder(context).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return "";
			}
			Address address = found.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (address.getAddressLine(i) != null) {
					text.append(address.getAddressLine(i));
				}
			}
			return text.toString();
		} catch (Exception e) {
			Log.w(TAG, "no address for the fix: " + e);
			return "";
		}
	}

	/** One AMap listener's registration with Android, on its provider and, if enabled, GPS. */
	private final class Request implements LocationListener {
		final AMapLocationListener listener;
		final String provider;
		final long minTime;
		final float minDistance;

		Request(AMapLocationListener listener, String provider, long minTime, float minDistance) {
			this.listener = listener;
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		void start() {
			register(provider);
			if (gpsEnabled && !LocationManager.GPS_PROVIDER.equals(provider)) {
				register(LocationManager.GPS_PROVIDER);
			}
		}

		void stop() {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}

		private void register(String name) {
			if (locationManager == null) {
				fail(name, AMapLocException.NO_PROVIDER, "no location service");
				return;
			}
			try {
				locationManager.requestLocationUpdates(name, minTime, minDistance, this,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				fail(name, AMapLocException.NO_PERMISSION, "location permission missing");
			} catch (IllegalArgumentException e) {
				fail(name, AMapLocException.NO_PROVIDER, "no provider " + name);
			}
		}

		/** Reports a failed attempt through the listener, as AMap does, on the main thread. */
		private void fail(String name, int code, String message) {
			Log.w(TAG, message);
			final AMapLocation failed = new AMapLocation(name, code, message);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (requests.contains(Request.this)) {
						listener.onLocationChanged(failed);
					}
				}
			});
		}

		@Override
		public void onLocationChanged(Location location) {
			AMapLocation fix = new AMapLocation(location);
			fix.setAddress(addressOf(location));
			listener.onLocationChanged(fix);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
