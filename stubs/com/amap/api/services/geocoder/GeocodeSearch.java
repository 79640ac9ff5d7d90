// Stand-in for the AMap search SDK's geocoder: AMap's geocoding server can't be reached here, so the
// lookup is handed on to android.location.Geocoder and answered through OnGeocodeSearchListener on
// the main thread. rCode 0 means the lookup ran (its list may be empty); failures:
//   1  no geocoder on this device (Geocoder.isPresent() is false)
//   2  the geocoding service failed (I/O error or its error message)
//   3  the query has no place name
// All searches share one Geocoder per application (getGeocoder), so under Robolectric a test gives
// the answers with shadowOf(GeocodeSearch.getGeocoder(context)).setFromLocation(addresses), or a
// failure with setErrorMessage(...), and idles the main looper to receive them.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	private static final int OK = 0;
	private static final int NO_GEOCODER = 1;
	private static final int SERVICE_FAILED = 2;
	private static final int NO_NAME = 3;
	private static final int MAX_RESULTS = 10;

	private static Geocoder sharedGeocoder;
	private static Context sharedFor;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	/** The Geocoder every search of this application uses. */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sharedGeocoder == null || sharedFor != app) {
			sharedGeocoder = new Geocoder(app);
			sharedFor = app;
		}
		return sharedGeocoder;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Looks the place up; the answer comes later through the listener. */
	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		String name = query == null ? null : query.getLocationName();
		if (name == null || name.trim().isEmpty()) {
			answer(query, null, NO_NAME);
			return;
		}
		// AMap takes the city as a separate search scope, but here it is only put in front of the
		// name, unless the name already contains it; for example, city 北京 with name 海淀区 is looked
		// up as 北京海淀区.
		if (query.getCity() != null && !query.getCity().isEmpty() && !name.contains(query.getCity())) {
			name = query.getCity() + name;
		}
		if (!Geocoder.isPresent()) {
			answer(query, null, NO_GEOCODER);
			return;
		}
		final Geocoder geocoder = getGeocoder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					answer(query, addresses, OK);
				}

				@Override
				public void onError(String errorMessage) {
					answer(query, null, SERVICE_FAILED);
				}
			});
		} else {
			final String lookup = name;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						answer(query, geocoder.getFromLocationName(lookup, MAX_RESULTS), OK);
					} catch (IOException | RuntimeException e) {
						answer(query, null, SERVICE_FAILED);
					}
				}
			}, "GeocodeSearch").start();
		}
	}

	private void answer(GeocodeQuery query, List<Address> addresses, final int rCode) {
		final GeocodeResult result = rCode == OK ? new GeocodeResult(query, convert(addresses)) : null;
		final OnGeocodeSearchListener target = listener;
		if (target == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				target.onGeocodeSearched(result, rCode);
			}
		});
	}

	/** Android addresses with a position, as AMap places. */
	private static List<GeocodeAddress> convert(List<Address> addresses) {
		List<GeocodeAddress> places = new ArrayList<GeocodeAddress>();
		if (addresses == null) {
			return places;
		}
		for (Address address : addresses) {
			if (!address.hasLatitude() || !address.hasLongitude()) {
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (address.getAddressLine(i) != null) {
					text.append(address.getAddressLine(i));
				}
			}
			if (text.length() == 0 && address.getFeatureName() != null) {
				text.append(address.getFeatureName());
			}
			places.add(new GeocodeAddress(text.toString(),
					new LatLonPoint(address.getLatitude(), address.getLongitude())));
		}
		return places;
	}
}
