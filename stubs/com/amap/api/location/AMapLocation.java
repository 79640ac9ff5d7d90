// Stand-in for the AMap location SDK: a fix, wrapping the android.location.Location Android gave.
package com.amap.api.location;

import android.location.Location;

/**
 * An Android Location with the two things AMap adds: a street address (empty when none is known)
 * and an error state (code 0 for a good fix).
 */
public class AMapLocation extends Location {

	private String address = "";
	private AMapLocException exception = new AMapLocException(AMapLocException.NONE, "");

	/** A good fix: a copy of what Android's location manager delivered. */
	AMapLocation(Location location) {
		super(location);
	}

	/** A failed attempt on the given provider: no position, the error code says why. */
	AMapLocation(String provider, int errorCode, String errorMessage) {
		super(provider);
		this.exception = new AMapLocException(errorCode, errorMessage);
	}

	public String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address == null ? "" : address;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
