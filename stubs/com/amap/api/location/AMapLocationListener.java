// Stand-in for the AMap location SDK: the listener an app hands to LocationManagerProxy.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives AMap fixes. It is also an Android LocationListener: the proxy forwards the provider
 * status calls (enabled, disabled) to it as Android gives them.
 */
public interface AMapLocationListener extends LocationListener {

	/** A fix, or a failed attempt: then {@code getAMapException().getErrorCode()} is not 0. */
	void onLocationChanged(AMapLocation location);
}
